/*
 * Shows theme thumbnails from an array of drawable resources and marks the one whose index equals
 * the selected index. Tapping a thumbnail makes its index the selection, reports that index to the
 * theme callback, and redraws every item so only that thumbnail shows the mark.
 */
package comm.mxbst.vlmampeql.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import comm.mxbst.vlmampeql.R;
import comm.mxbst.vlmampeql.interfaces.MaxThemeCallback;

public class MaxThemeAdapter extends RecyclerView.Adapter<MaxThemeAdapter.MyViewHolder> {
    private Context context;
    private int[] resources;
    /**
     * Index into resources of the marked theme; a value outside the array marks none.
     */
    private int selected;
    private MaxThemeCallback listener;

    public MaxThemeAdapter(Context context, int[] resources, int selected, MaxThemeCallback listener) {
        this.context = context;
        this.resources = resources;
        this.selected = selected;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(context).inflate(R.layout.single_theme_item, parent, false));
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        int pos = holder.getAdapterPosition();
        holder.photo.setImageResource(resources[pos]);
        holder.selected.setVisibility(pos == selected ? View.VISIBLE : View.GONE);
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler closes over the bound position, so tapping the third thumbnail
                // selects and reports index 2.
                selected = pos;
                listener.OnThemeSelected(selected);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return resources.length;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        View parent;

        ImageView photo, selected;

        public MyViewHolder(@NonNull View view) {
            super(view);
            photo = view.findViewById(R.id.photo);
            selected = view.findViewById(R.id.selected);
            parent = view.findViewById(R.id.parent);
        }
    }
}
