/*
 * Declares an empty fragment that adds no view, state or behavior.
 */
package comm.mxbst.vlmampeql.fragments;

import androidx.fragment.app.Fragment;

public class MaxBoosterFragment extends Fragment {
}
