package comm.mxbst.vlmampeql.utils;

import de.mrapp.android.validation.validators.AbstractValidator;

import java.util.ArrayList;

/**
 * Refuses a playlist name that is already in names. The list is kept by reference, so names added
 * or removed later count too (MaxMainActivity.names is the live list of playlist names).
 */
public class MaxPlaylistValidator extends AbstractValidator<CharSequence> {

    private final ArrayList<String> names;

    public MaxPlaylistValidator(ArrayList<String> names, String errorMessage) {
        super(errorMessage);
        this.names = names;
    }

    @Override
    public boolean validate(CharSequence value) {
        return !names.contains(value.toString());
    }
}
