/*
 * Lists patients sorted in reverse of Patient's natural order, using swipe-reveal rows. Tapping a
 * row's front opens that patient's details fragment, and tapping the revealed archive area
 * archives the patient. The patient stored in the repository at construction is highlighted.
 * Archiving marks the patient archived, passes it to RequestManager, saves it locally and removes
 * the row. Removing the highlighted patient also writes "-1" as the logged patient in preferences.
 * The context must be a MainActivity, because the click handler casts it.
 */
package com.wellalin.dynamometer.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.fragment.PatientsDetailsFragment;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.network.RequestManager;
import com.wellalin.dynamometer.util.PreferencesUtils;
import com.sydalio.android.Sydalio;
import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class PatientsAdapter
        extends RecyclerView.Adapter<PatientsAdapter.PatientViewHolder>  {

    /**
     * Written as the logged patient ID when the highlighted patient is removed.
     */
    private static final String NO_PATIENT_ID = "-1";

    /**
     * Tracks each row's open or closed swipe state by patient ID. With open-only-one set, opening
     * one row closes the others.
     */
    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    private Context mContext;
    private PreferencesUtils preferencesUtils;
    private List<Patient> patients;
    private ActivforceRepository dataSource;
    private Patient selectedPatient;

    public PatientsAdapter(Context context, List<Patient> patients) {
        this.mContext = context;

        preferencesUtils = new PreferencesUtils(mContext);
        dataSource = new ActivforceRepository(mContext);
        // Read once here; all highlighting compares against this value.
        selectedPatient = dataSource.getPatient();

        this.patients = sortPatients(patients);

        viewBinderHelper.setOpenOnlyOne(true);
    }

    @NonNull
    @Override
    public PatientViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.patient_item, parent, false);

        return new PatientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PatientViewHolder holder, int position) {
        final Patient patient = getItem(position);

        // Binding by ID lets the helper restore the correct swipe state when this view is reused
        // for another patient.
        viewBinderHelper.bind(holder.swipeLayout, patient.getId());
        holder.bindTo(patient, position);

        // Objects.equals compares IDs, so two null IDs count as a match; bindTo colors the front
        // layout the same way.
        if (selectedPatient != null && Objects.equals(selectedPatient.getId(), patient.getId())) {
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.fragment_patients_selected_patient));
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() {
        return (patients == null) ? 0 : patients.size();
    }

    private Patient getItem(int i) {
        return patients.get(i);
    }

    public void setItems(List<Patient> patients) {
        this.patients = sortPatients(patients);

        notifyDataSetChanged();
    }

    private void remove(int position) {
        // Checked before removal, because after removal this position points to a different
        // patient.
        if (selectedPatient != null && Objects.equals(patients.get(position).getId(), selectedPatient.getId())) {
            // Only the stored preference is changed; the selectedPatient field keeps its value.
            preferencesUtils.logPatient(NO_PATIENT_ID);
        }

        patients.remove(position);
        notifyItemRemoved(position);
        // Rebinds rows from the removed position onward, because each row's archive listener
        // captured its old position.
        notifyItemRangeChanged(position, patients.size());
    }

    private List<Patient> sortPatients(List<Patient> patients) {
        // Sorts the passed list in place, so the caller's list is reordered and becomes the
        // adapter's own list.
        Collections.sort(patients, Collections.reverseOrder());

        return patients;
    }

    private void archivePatient(int position) {
        final Patient patient = getItem(position);

        // The order of steps is: mark archived, pass to RequestManager, save locally, then drop
        // the row.
        patient.setArchived(true);

        RequestManager.archivePatient(mContext, patient);

        dataSource.savePatient(patient);

        remove(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class PatientViewHolder extends RecyclerView.ViewHolder {

        private SwipeRevealLayout swipeLayout;
        private View archiveLayout;
        private View patientLayout;
        private TextView patientName;
        private TextView patientId;

        PatientViewHolder(View itemView) {
            super(itemView);

            swipeLayout = itemView.findViewById(R.id.swipe_layout);
            archiveLayout = itemView.findViewById(R.id.archive_layout);
            patientLayout = itemView.findViewById(R.id.front_layout);
            patientName = itemView.findViewById(R.id.patient_name);
            patientId = itemView.findViewById(R.id.patient_id);
        }

        void bindTo(final Patient patient, final int position) {
            Sydalio.setText(patientName, patient.getName());
            Sydalio.setText(patientId, String.valueOf(patient.getId()));

            patientLayout.setOnClickListener((v) ->
                    ((MainActivity) mContext).replaceFragment(PatientsDetailsFragment.newInstance(patient))
            );

            // The captured position stays correct only because remove rebinds every row after the
            // removed one.
            archiveLayout.setOnClickListener((v) -> archivePatient(position));

            if (selectedPatient != null && Objects.equals(selectedPatient.getId(), patient.getId())) {
                patientLayout.setBackgroundColor(mContext.getResources().getColor(R.color.fragment_patients_selected_patient));
            } else {
                patientLayout.setBackgroundColor(Color.WHITE);
            }
        }
    }

}
