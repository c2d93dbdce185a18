/*
 * Binds a list of ChannelItem entries to rows that show the channel name, painting the selected
 * row in the channel_selected colour and every other row transparent. Selection is kept in the
 * items themselves. clearSelection resets every flag and redraws all rows, while
 * setSelectedPosition only redraws one row, so the caller must set that item's flag first. A tap
 * on a row passes the row's current adapter position to the listener given through setListener.
 */
package com.jalnerio.ngthlo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnerio.ngthlo.R;
import com.jalnerio.ngthlo.listener.ChannelSelectListener;
import com.jalnerio.ngthlo.model.ChannelItem;

import java.util.ArrayList;

/*
* Rows of the radio channel list: the channel's name, the selected row in its own colour
* */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
    private Context context;
    /**
     * The caller's list is kept as given, so later changes to it show on the next bind or notify
     * call.
     */
    private ArrayList<ChannelItem> items;
    private ChannelSelectListener listener;

    public ChannelAdapter(Context context, ArrayList<ChannelItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(ChannelSelectListener listener) {
        this.listener = listener;
    }

    public ChannelItem getItem(int position) {
        return items.get(position);
    }

    public void clearSelection() {
        for (ChannelItem item : items) {
            item.setSelected(false);
        }
        notifyDataSetChanged();
    }

    /**
     * Only asks for that row to be rebound and changes no flag, so setSelected(true) on the item
     * has to come before this call for the colour to change.
     */
    public void setSelectedPosition(int position) {
        notifyItemChanged(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ChannelItem item = items.get(position);
        holder.name.setText(item.getChannel().getName());
        holder.itemView.setBackgroundColor(item.isSelected() ? ContextCompat.getColor(context, R.color.channel_selected) : Color.TRANSPARENT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens rather than taken from bind time, so a
                // row that has moved since still reports where it is now; setListener has to be
                // called before the first tap.
                listener.onItemSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_channel_name);
        }
    }
}
