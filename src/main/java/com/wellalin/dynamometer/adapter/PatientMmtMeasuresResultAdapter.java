/*
 * Lists test results, and each row shows the localized measure name and the peak force. The force
 * is stored in newtons and converted to the user's chosen unit. When the user has the
 * force-to-weight ratio enabled, that percentage follows the force. Rows reuse the view passed
 * back into getView.
 */
package com.wellalin.dynamometer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellalin.dynamometer.R;
import com.wellalin.dynamometer.model.MeasureUnit;
import com.wellalin.dynamometer.model.MmtTest;
import com.wellalin.dynamometer.model.User;
import com.wellalin.dynamometer.util.LocalizationUtils;
import com.sydalio.android.Sydalio;

import java.util.List;
import java.util.Locale;

public class PatientMmtMeasuresResultAdapter
        extends BaseAdapter {

    private User user;
    private List<MmtTest> results;
    private Context context;

    public PatientMmtMeasuresResultAdapter(Context context, User user, List<MmtTest> results) {
        this.context = context;
        this.user = user;
        this.results = results;
    }

    @Override
    public int getCount() {
        // Null results count as zero rows.
        return (results == null) ? 0 : results.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public MmtTest getItem(int position) {
        return results.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.patient_mmt_measures_result_item, null);
        }

        MmtTest mmtTest = getItem(position);

        TextView description = view.findViewById(R.id.fragment_patient_mmt_measures_result_title);
        TextView result = view.findViewById(R.id.fragment_patient_mmt_measures_result_value);

        // Conversion happens on every bind, so a change to the user's unit shows up as soon as
        // rows are redrawn.
        double resultValue = MeasureUnit.convertMeasureFromNewtons(mmtTest.getPeakForce(), user.getMeasureUnit());
        String measuresUnit = LocalizationUtils.getLocalizedMeasureUnitLabel(context, user.getMeasureUnit().getMeasureUnitsLabel());
        // Example: a converted value of 123.45 with ratio 45.67 gives "123.5 <label> / 45.7%", or
        // "123.5 <label>" when the ratio is off. Decimal separators follow the default locale.
        String resultText = user.isForceWeightRatioEnabled()
                ? String.format(Locale.getDefault(), "%.1f %s / %.1f%%", resultValue, measuresUnit, mmtTest.getForceWeightRatio())
                : String.format(Locale.getDefault(), "%.1f %s", resultValue, measuresUnit);

        Sydalio.setText(description, LocalizationUtils.getLocalizedMeasures(context, mmtTest.getMmtMeasure()));
        Sydalio.setText(result, resultText);

        return view;
    }

}
