/*
 * Shows the signed-in user's patients, with a search box, an add button and a done button.
 * onCreate creates the data source, and onViewCreated loads the patients for the user's email. It
 * drops those with no ID or marked archived and hands the rest to a PatientsAdapter. Each
 * keystroke rebuilds the adapter's items from currentUserPatients by matching name or ID. Add
 * opens patient details for a new blank Patient, and done returns to DashboardFragment.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.adapter.PatientsAdapter;
import com.wellalin.dynamometer.data.source.ActivforceDataSource;
import com.wellalin.dynamometer.data.source.ActivforceRepository;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.model.User;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PatientsFragment extends BaseFragment {

    private RecyclerView patientsList;
    private ImageView ivAddPatient;
    private PatientsAdapter patientsAdapter;
    private Button btnDone;
    private EditText etSearch;
    /**
     * Starts as an empty list so the search watcher never iterates null; after onViewCreated it
     * holds only eligible patients, because the filter removes entries in place.
     */
    private List<Patient> currentUserPatients = new ArrayList<>();
    /**
     * Created in onCreate, which runs before onViewCreated reads the user and patients from it.
     */
    private ActivforceDataSource dataSource;

    public static PatientsFragment newInstance() {
        Bundle args = new Bundle();
        PatientsFragment fragment = new PatientsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataSource = new ActivforceRepository(getContext());
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        User user = dataSource.getUser();
        currentUserPatients = dataSource.getUserPatients(user.getEmail());
        // filterEligiblePatients edits and returns the same list, so currentUserPatients itself
        // loses the ineligible entries here, not only what the adapter shows.
        patientsAdapter = new PatientsAdapter(getContext(), filterEligiblePatients(currentUserPatients));
        patientsAdapter.setHasStableIds(true);
        patientsList.setLayoutManager(linearLayoutManager);
        patientsList.setHasFixedSize(true);
        patientsList.setAdapter(patientsAdapter);

        // A fresh Patient with no ID goes to the details screen; while its ID stays empty it would
        // be filtered out of this list.
        ivAddPatient.setOnClickListener(v -> ((MainActivity) getActivity()).replaceFragment(PatientsDetailsFragment.newInstance(new Patient())));

        btnDone.setOnClickListener(v -> ((MainActivity) getActivity()).replaceFragment(DashboardFragment.newInstance(false)));

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Intentionally empty
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String matchString = s.toString().toLowerCase();
                List<Patient> filteredPatients = new ArrayList<>();
                for (Patient patient : currentUserPatients) {
                    // Patients without a name are skipped, and getId() needs no null check because
                    // every entry left in currentUserPatients has a non-empty ID. For the query
                    // "12", a patient named "Ann" with ID "A12" matches on the ID.
                    if (patient.getName() != null) {
                        if (patient.getName().toLowerCase().contains(matchString) || patient.getId().toLowerCase().contains(matchString)) {
                            filteredPatients.add(patient);
                        }
                    }
                }
                // Eligibility is applied again to the new list; it only removes entries, so the
                // result is a subset of the matches.
                patientsAdapter.setItems(filterEligiblePatients(filteredPatients));
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Intentionally empty
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws all rows each time the fragment resumes; the check skips this while no adapter
        // has been built.
        if (patientsAdapter != null) {
            patientsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_patients, container, false);
        patientsList = rootView.findViewById(R.id.fragment_patients_list);
        ivAddPatient = rootView.findViewById(R.id.fragment_patients_add_patient);
        btnDone = rootView.findViewById(R.id.fragment_patients_btn_done);
        etSearch = rootView.findViewById(R.id.fragment_patients_search);
        return rootView;
    }

    @Override
    public int getLevel() {
        return 1;
    }

    /**
     * Removes ineligible patients from the given list in place<br>
     * <br>
     * <strong>Eligible:</strong> Patients that have an ID and are not archived
     *
     * @param originalList The original list of {@link Patient}s
     *
     * @return The same list, holding only the eligible {@link Patient}s
     */
    private List<Patient> filterEligiblePatients(final List<Patient> originalList) {
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException, and the given list must support remove. Example: IDs
        // "7", "" and an archived "9" leave only "7".
        Iterator<Patient> iter = originalList.iterator();
        while (iter.hasNext()) {
            Patient temp = iter.next();
            if (TextUtils.isEmpty(temp.getId()) || temp.isArchived()) {
                iter.remove();
            }
        }
        return originalList;
    }
}
