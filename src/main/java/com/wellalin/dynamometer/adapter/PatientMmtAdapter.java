/*
 * Turns taps on test-area rows into edits of selectedMmts and redraws each row from that list.
 * Tapping a checked row unchecks and removes it. Tapping an unchecked regular row adds it while
 * the limit allows, and otherwise a toast shows the limit. Tapping the row whose name contains the
 * "other" area's name opens a bottom number-picker dialog, which creates a new numbered entry
 * instead of adding that row. Every bind recomputes the checkmark from selectedMmts, so the list,
 * not the views, holds the selection.
 */
package com.wellalin.dynamometer.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.util.LocalizationUtils;
import com.sydalio.android.Sydalio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lists test areas with a checkmark for selected ones, up to 4. Selections are added to and
 * removed from the list returned by patient.getSelectedMmts(), or from a list of the adapter's own
 * when there is no patient.
 */
public class PatientMmtAdapter
        extends RecyclerView.Adapter<PatientMmtAdapter.MmtViewHolder> {

    private List<Mmt> mmts;
    private Context context;
    private List<Mmt> selectedMmts = new ArrayList<>();

    public PatientMmtAdapter(Context context, List<Mmt> mmts, Patient patient) {
        if (patient != null) {
            selectedMmts = patient.getSelectedMmts();
        }

        this.context = context;
        this.mmts = mmts;
    }

    @NonNull
    @Override
    public MmtViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.mmt_item, parent, false);

        return new PatientMmtAdapter.MmtViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MmtViewHolder holder, final int position) {
        final Mmt item = getItem(position);

        // When an "other" entry is selected, a row whose name holds a numbered "other" name is
        // reset to the plain base name before binding.
        if (item.getMmtName().contains(Mmt.OTHER.getMmtName())) {
            if (selectedMmts != null && selectedMmts.contains(Mmt.OTHER)) {
                item.setMmtName(Mmt.OTHER.getMmtName());
            }
        }

        holder.bindTo(item);

        holder.itemView.setOnClickListener(view -> {
            // The checkmark, which bindTo set from selectedMmts, decides whether this tap removes
            // or adds.
            if (holder.mmtSelected.getVisibility() == View.VISIBLE) {
                holder.mmtSelected.setVisibility(View.INVISIBLE);
                // Only this row's checkmark is hidden; no full refresh runs, and remove relies on
                // Mmt equality to find the entry.
                selectedMmts.remove(item);

                return;
            }

            // The "other" row is never added itself. Below the limit it opens the picker, and the
            // picker adds a new entry.
            if (item.getMmtName().contains(Mmt.OTHER.getMmtName())) {
                if (selectedMmts.size() < 4) {
                    openCustomSequencePickerDialog();
                } else {
                    Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_patients_mmt_test_areas_limit), Toast.LENGTH_LONG).show();
                }

                return;
            }

            if (selectedMmts.size() < 4) {
                selectedMmts.add(item);
                holder.mmtSelected.setVisibility(View.VISIBLE);

                // The tapped row exists, so index 0 is valid. A numbered "other" name on the first
                // row is reset to the base name, and the refresh below redraws it.
                if (mmts.get(0).getMmtName().contains(Mmt.OTHER.getMmtName())) {
                    mmts.get(0).setMmtName(Mmt.OTHER.getMmtName());
                }

                // Refreshes every row so that the renamed first row and the new checkmark both
                // appear.
                notifyDataSetChanged();
            } else {
                Toast.makeText(context, Sydalio.getStringNoDefaultValue(context, R.string.fragment_patients_mmt_test_areas_limit), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return (mmts == null) ? 0 : mmts.size();
    }

    private Mmt getItem(int i) {
        return mmts.get(i);
    }

    /**
     * Replaces the rows but keeps the current selection list.
     */
    public void setItems(List<Mmt> mmts) {
        this.mmts = mmts;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list that taps edit, not a copy.
     */
    public List<Mmt> getSelectedMmts() {
        return selectedMmts;
    }

    class MmtViewHolder extends RecyclerView.ViewHolder {

        private TextView mmtName;
        private TextView mmtMeasures;
        private ImageView mmtSelected;

        MmtViewHolder(View itemView) {
            super(itemView);

            mmtName = itemView.findViewById(R.id.mmt_name);
            mmtMeasures = itemView.findViewById(R.id.mmt_measures);
            mmtSelected = itemView.findViewById(R.id.mmt_selected);
        }

        void bindTo(Mmt mmt) {
            String mmtName;

            if (mmt.getMmtName() != null && mmt.getMmtName().contains(Mmt.OTHER.getMmtName())) {
                mmtName = LocalizationUtils.getLocalizedTestArea(context, Mmt.OTHER.getMmtName());
            } else {
                mmtName = LocalizationUtils.getLocalizedTestArea(context, mmt.getMmtName());
            }

            Sydalio.setText(this.mmtName, mmtName);

            // Measures are hidden for rows without measures and for every "other" row, whose
            // number sequence is not shown in this list.
            if (TextUtils.isEmpty(mmt.getMmtMeasures()) || mmt.getMmtName().contains(Mmt.OTHER.getMmtName())) {
                this.mmtMeasures.setVisibility(View.GONE);
            } else {
                this.mmtMeasures.setVisibility(View.VISIBLE);

                Sydalio.setText(this.mmtMeasures, LocalizationUtils.getLocalizedMeasures(context, mmt.getMmtMeasures()));
            }

            // The checkmark comes from list membership, so a reused view never keeps a stale
            // check.
            this.mmtSelected.setVisibility((!selectedMmts.contains(mmt)) ? View.INVISIBLE : View.VISIBLE);
        }
    }

    private void openCustomSequencePickerDialog() {
        final Dialog dialog = new Dialog(context, R.style.CustomPickerDialogSlideAnim);

        dialog.setContentView(R.layout.custom_mmt_sequence_picker_dialog);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Clears the dim flag so the list behind the bottom dialog stays undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);

        final NumberPicker customSequencePicker = dialog.findViewById(R.id.custom_mmt_sequence_picker_dialog);
        // The sequence length is limited to 1 through 10, and wrapping is off so the wheel stops
        // at both ends.
        customSequencePicker.setMaxValue(10);
        customSequencePicker.setMinValue(1);
        customSequencePicker.setWrapSelectorWheel(false);

        dialog.findViewById(R.id.custom_mmt_sequence_picker_dialog_btn_done)
                .setOnClickListener(v -> {
                    StringBuilder stringBuilder = new StringBuilder();
                    // Example: a picker value of 3 builds "1, 2, 3", and a value of 1 builds "1".
                    for (int i = 1; i <= customSequencePicker.getValue(); i++) {
                        stringBuilder.append(i);

                        if (i < customSequencePicker.getValue()) {
                            stringBuilder.append(", ");
                        }
                    }

                    // Example: a value of 3 gives the base "other" name followed by " (3)". Later
                    // contains checks therefore still treat the entry as "other".
                    Mmt mmt = new Mmt(String.format(Locale.getDefault(), "%s (%d)", Mmt.OTHER.getMmtName(), customSequencePicker.getValue()));
                    mmt.setMmtMeasures(stringBuilder.toString());

                    // No limit check happens here; the count was checked before the dialog opened.
                    selectedMmts.add(mmt);

                    notifyDataSetChanged();

                    dialog.dismiss();
                });

        dialog.show();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

}
