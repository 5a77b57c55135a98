/*
 * Binds test areas to read-only rows that show a localized area name and its localized measures.
 * The constructor's list is kept by reference and returned by getItems, so the caller and the
 * adapter see the same list. Any area whose name contains the "other" area's name is shown under
 * that one localized label, so numbered custom entries all display the same name.
 */
package com.wellalin.dynamometer.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.util.LocalizationUtils;
import com.sydalio.android.Sydalio;

import java.util.List;

public class OrderMmtAdapter
        extends RecyclerView.Adapter<OrderMmtAdapter.MmtViewHolder> {

    private List<Mmt> mmts;
    private Context context;

    public OrderMmtAdapter(Context context, List<Mmt> mmts) {
        this.context = context;
        this.mmts = mmts;
    }

    @NonNull
    @Override
    public MmtViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.order_mmt_item, parent, false);

        return new OrderMmtAdapter.MmtViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MmtViewHolder holder, final int position) {
        holder.bindTo(getItem(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows rather than failing.
        return (mmts == null) ? 0 : mmts.size();
    }

    private Mmt getItem(int i) {
        return mmts.get(i);
    }

    public List<Mmt> getItems() {
        return mmts;
    }

    @Override
    public long getItemId(int position) {
        // Item IDs are positions, so an item's ID changes whenever it moves.
        return position;
    }

    class MmtViewHolder extends RecyclerView.ViewHolder {

        private TextView mmtName;
        private TextView mmtMeasures;

        MmtViewHolder(View itemView) {
            super(itemView);

            mmtName = itemView.findViewById(R.id.mmt_name);
            mmtMeasures = itemView.findViewById(R.id.mmt_measures);
        }

        void bindTo(Mmt mmt) {
            String mmtName;

            // Custom entries are named like "<other name> (3)", so a contains check is used to
            // catch them rather than an exact match.
            if (mmt.getMmtName() != null && mmt.getMmtName().contains(Mmt.OTHER.getMmtName())) {
                mmtName = LocalizationUtils.getLocalizedTestArea(context, Mmt.OTHER.getMmtName());
            } else {
                mmtName = LocalizationUtils.getLocalizedTestArea(context, mmt.getMmtName());
            }

            Sydalio.setText(this.mmtName, mmtName);
            Sydalio.setText(this.mmtMeasures, LocalizationUtils.getLocalizedMeasures(context, mmt.getMmtMeasures()));
        }
    }

}
