/*
 * Lets the user choose Mmt entries for one patient, then opens the next screen based on how many
 * were picked. The patient arrives as JSON in the fragment arguments and the full Mmt list comes
 * from ActivforceRepository. Both feed a PatientMmtAdapter, which tracks the selection.
 * onCreateView binds the list, search box and done button into fields, and onViewCreated then
 * wires them up, so the inflate must happen first, as the fragment lifecycle ensures. The search
 * box narrows what the adapter shows, while allMmts stays the unfiltered source.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.adapter.PatientMmtAdapter;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.ui.PatientDetailsMmtListDivider;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class PatientsDetailsMmtFragment extends BaseFragment {

    private RecyclerView patientMmtList;
    private Button btnDone;
    private EditText etSearch;
    /**
     * Unfiltered list, loaded once in onViewCreated; every search filters from it, so clearing the
     * query brings back all entries.
     */
    private List<Mmt> allMmts;

    /**
     * The patient travels as a Gson JSON string under CURRENT_PATIENT_ID; onViewCreated parses it
     * back under the same key, so the screen works on a newly built Patient object.
     */
    public static PatientsDetailsMmtFragment newInstance(Patient item) {
        Bundle args = new Bundle();
        PatientsDetailsMmtFragment fragment = new PatientsDetailsMmtFragment();
        args.putString(Constants.CURRENT_PATIENT_ID, new Gson().toJson(item));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        ActivforceDataSource activforceRepository = new ActivforceRepository(getContext());
        // Gson returns null for a null JSON string, so a missing argument leaves selectedPatient
        // null, and the done handler then does nothing.
        Patient selectedPatient = new Gson().fromJson(getArguments().getString(Constants.CURRENT_PATIENT_ID), Patient.class);
        allMmts = activforceRepository.getMmts();
        final PatientMmtAdapter patientMmtAdapter = new PatientMmtAdapter(getContext(), allMmts, selectedPatient);
        patientMmtAdapter.setHasStableIds(true);
        patientMmtList.setLayoutManager(linearLayoutManager);
        patientMmtList.setHasFixedSize(true);
        patientMmtList.setAdapter(patientMmtAdapter);
        patientMmtList.addItemDecoration(new PatientDetailsMmtListDivider(getContext()));

        btnDone.setOnClickListener(v -> {
            // The selection count picks the route: none returns to patient details with an empty
            // selection, exactly one also becomes the patient's current Mmt, and two or more go to
            // OrderMmtFragment together with the selected list.
            if (selectedPatient != null) {
                selectedPatient.setSelectedMmts(patientMmtAdapter.getSelectedMmts());
                if (patientMmtAdapter.getSelectedMmts().size() == 0) {
                    ((MainActivity) getActivity()).replaceFragment(PatientsDetailsFragment.newInstance(selectedPatient));
                } else if (patientMmtAdapter.getSelectedMmts().size() == 1) {
                    selectedPatient.setCurrentMmt(patientMmtAdapter.getSelectedMmts().get(0));
                    ((MainActivity) getActivity()).replaceFragment(PatientsDetailsFragment.newInstance(selectedPatient));
                } else {
                    ((MainActivity) getActivity()).replaceFragment(OrderMmtFragment.newInstance(selectedPatient, patientMmtAdapter.getSelectedMmts()));
                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The match is a case-insensitive substring test on the name, so typing "kn" keeps
                // any name containing "Kn" or "kn", and an empty query matches every entry.
                String matchString = s.toString().toLowerCase();
                List<Mmt> filteredMmts = new ArrayList<>();
                for (Mmt mmt : allMmts) {
                    if (mmt.getMmtName().toLowerCase().contains(matchString)) {
                        filteredMmts.add(mmt);
                    }
                }
                // Only the adapter's items change; allMmts is never narrowed, so each keystroke
                // filters the full list again.
                patientMmtAdapter.setItems(filteredMmts);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_patients_mmt, container, false);
        patientMmtList = rootView.findViewById(R.id.fragment_patients_mmt_list);
        btnDone = rootView.findViewById(R.id.fragment_patients_mmt_btn_done);
        etSearch = rootView.findViewById(R.id.fragment_patients_mmt_search);
        return rootView;
    }

    @Override
    public int getLevel() {
        return 3;
    }
}
