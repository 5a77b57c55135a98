/*
 * Lets the user put a patient's MMT list into a new order by dragging rows, and then returns to
 * patient details with that order. newInstance stores the patient and the list as Gson JSON in the
 * arguments. onViewCreated decodes the list into an OrderMmtAdapter, and an ItemTouchHelper,
 * attached in onCreateView, swaps entries in that adapter's list while rows are dragged. Done
 * decodes the patient again, gives it the reordered list with the first entry as the current MMT,
 * and opens PatientsDetailsFragment.
 */
package com.wellalin.dynamometer.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellalin.dynamometer.Constants;
import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.activity.MainActivity;
import com.wellalin.dynamometer.adapter.OrderMmtAdapter;
import com.wellalin.dynamometer.model.Mmt;
import com.wellalin.dynamometer.model.Patient;
import com.wellalin.dynamometer.ui.PatientDetailsMmtListDivider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OrderMmtFragment extends BaseFragment {

  private RecyclerView mmtList;
  private Button btnDone;
  private OrderMmtAdapter orderMmtAdapter;

  /**
   * Both values travel as JSON strings; the whole patient is stored under the CURRENT_PATIENT_ID
   * key.
   */
  public static OrderMmtFragment newInstance(Patient patient, List<Mmt> freeMmts) {
    OrderMmtFragment fragment = new OrderMmtFragment();
    Bundle bundle = new Bundle();
    bundle.putString(Constants.SELECTED_MMTS, new Gson().toJson(freeMmts));
    bundle.putString(Constants.CURRENT_PATIENT_ID, new Gson().toJson(patient));
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public int getLevel() {
    return 4;
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.fragment_order_test_areas, container, false);
    mmtList = view.findViewById(R.id.fragment_order_mmt_list);
    btnDone = view.findViewById(R.id.fragment_order_test_areas_btn_done);
    // touchHelper is a field initializer, so it already exists when the view is created and can be
    // attached here.
    touchHelper.attachToRecyclerView(mmtList);
    return view;
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    // The adapter starts with the list decoded from the arguments, or an empty list when none was
    // stored.
    orderMmtAdapter = new OrderMmtAdapter(getContext(), getMmtsFromArguments());
    mmtList.setLayoutManager(layoutManager);
    mmtList.setAdapter(orderMmtAdapter);
    mmtList.addItemDecoration(new PatientDetailsMmtListDivider(getContext()));

    btnDone.setOnClickListener(v -> {
      // A fresh Patient is decoded from the arguments on each tap, and only this copy receives the
      // new order.
      Patient patient = new Gson().fromJson(getArguments().getString(Constants.CURRENT_PATIENT_ID), Patient.class);
      patient.setSelectedMmts(orderMmtAdapter.getItems());
      // With an empty list the current MMT keeps the value decoded from the arguments.
      if (orderMmtAdapter.getItems().size() > 0) {
        patient.setCurrentMmt(orderMmtAdapter.getItems().get(0));
      }
      ((MainActivity) getActivity()).replaceFragment(PatientsDetailsFragment.newInstance(patient));
    });
  }

  /**
   * Handles drag-to-reorder only; getMovementFlags enables no swipe.
   */
  ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {

      // onMove is called each time the dragged row passes a neighbour, so moving row 0 to position
      // 2 becomes swap(0,1) and then swap(1,2), turning [A,B,C] into [B,C,A].
      Collections.swap(orderMmtAdapter.getItems(), source.getAdapterPosition(),
          target.getAdapterPosition());
      // Tells the RecyclerView about the swap so the row moves on screen.
      orderMmtAdapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
      return true;
    }

    // No swipe direction is enabled, so this stays empty.
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
      // no code
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {
      // Drag is allowed in all four directions, and no swipe flags are set.
      return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
          ItemTouchHelper.LEFT | ItemTouchHelper.DOWN | ItemTouchHelper.RIGHT |
              ItemTouchHelper.UP);
    }
  });

  /**
   * Returns an empty list when the argument is missing or empty; otherwise Gson decodes the JSON
   * array.
   */
  private List<Mmt> getMmtsFromArguments() {
    String mmts = getArguments().getString(Constants.SELECTED_MMTS);
    if (TextUtils.isEmpty(mmts)) {
      return new ArrayList<>();
    }

    // The TypeToken subclass carries the generic type ArrayList<Mmt> so Gson builds Mmt elements.
    Type type = new TypeToken<ArrayList<Mmt>>() {
    }.getType();
    return new Gson().fromJson(mmts, type);
  }
}
