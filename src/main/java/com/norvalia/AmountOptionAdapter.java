/*
 * Shows a bill's amount options as check rows and keeps the values the user has ticked even when
 * rows are recycled. Binding a row restores its check state from that list before attaching its
 * listener. Every toggle adds or removes the option's value and hands the whole list to the
 * hosting Context, which must implement AmountSelectListener.
 */
package com.norvalia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvalia.interfaces.AmountSelectListener;

import java.util.ArrayList;

/**
 * Check rows for a bill's amount options. Each check or uncheck hands the values chosen so far,
 * in the order they were chosen, to the context's AmountSelectListener.
 */
public class AmountOptionAdapter extends RecyclerView.Adapter<AmountOptionAdapter.OptionHolder> {
    private final Context context;
    private final ArrayList<AmountOption> options;
    private final int layoutId;
    /**
     * Keyed by value, not position: rows that share a value show the same check state, and
     * unticking one removes only the first matching entry.
     */
    private final ArrayList<String> selectedValues = new ArrayList<>();

    public AmountOptionAdapter(Context context, ArrayList<AmountOption> options, int layoutId) {
        this.context = context;
        this.options = options;
        this.layoutId = layoutId;
    }

    @Override
    public OptionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OptionHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(OptionHolder holder, int position) {
        AmountOption option = options.get(position);
        // Detached first so that restoring a recycled row's check state below does not fire the
        // previous option's listener and change the list.
        holder.nameBox.setOnCheckedChangeListener(null);
        holder.nameBox.setText(option.getName());
        holder.nameBox.setChecked(selectedValues.contains(option.getValue()));
        holder.valueView.setText(option.getValue());
        holder.nameBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    selectedValues.add(option.getValue());
                } else {
                    selectedValues.remove(option.getValue());
                }
                ((AmountSelectListener) context).onAmountSelected(selectedValues);
            }
        });
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    static class OptionHolder extends RecyclerView.ViewHolder {
        final CheckBox nameBox;
        final TextView valueView;

        OptionHolder(View row) {
            super(row);
            nameBox = row.findViewById(R.id.optionname);
            valueView = row.findViewById(R.id.optionvalue);
        }
    }
}
