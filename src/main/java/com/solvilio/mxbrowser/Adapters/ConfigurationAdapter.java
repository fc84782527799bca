/*
 * Shows a list of BrowserConfiguration rows in a RecyclerView, one inflated
 * table_row_configuration view per entry, and passes row taps and the copy and delete buttons to
 * the OnClickListener given at construction. setBrowserConfigurationList swaps the whole list and
 * redraws every row, and onBindViewHolder hands each position's item to ViewHolder.bind. Rows
 * whose id is 0 or below show no URL and no delete button. A flag in the default SharedPreferences
 * dims and disables both buttons on every row.
 */
package com.solvilio.mxbrowser.Adapters;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solvilio.mxbrowser.MXBrowserApplication;
import com.solvilio.mxbrowser.Objects.BrowserConfiguration;
import com.solvilio.mxbrowser.R;

import java.util.List;

public class ConfigurationAdapter extends RecyclerView.Adapter<ConfigurationAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, and getItemCount reads it directly, so a list has to be set
     * before the adapter is asked for rows. Later changes to the same list show only after a
     * notify call.
     */
    private List<BrowserConfiguration> browserConfigurationList;
    private OnClickListener onClickListener;
    /**
     * Used only to look up the preference key of the disable flag in bind.
     */
    private Resources resources;

    public void setBrowserConfigurationList(List<BrowserConfiguration> browserConfigurationList) {
        this.browserConfigurationList = browserConfigurationList;
        // Redraws every row, since the new list can differ at any position.
        notifyDataSetChanged();
    }

    public ConfigurationAdapter(@NonNull OnClickListener onClickListener, Resources resources) {
        super();
        this.onClickListener = onClickListener;
        this.resources = resources;
    }

    @Override
    public int getItemCount() {
        return browserConfigurationList.size();
    }

    @Override
    public long getItemId(int position) {
        // The row id is the configuration's own id rather than its position, and NO_ID is returned
        // only for a null entry in the list.
        BrowserConfiguration configuration = getItem(position);
        if (configuration != null) {
            return configuration.getId();
        }

        return RecyclerView.NO_ID;
    }

    private BrowserConfiguration getItem(int position) {
        return this.browserConfigurationList.get(position);
    }

    @NonNull
    @Override
    public ConfigurationAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.table_row_configuration, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ConfigurationAdapter.ViewHolder holder, int position) {
        holder.bind(getItem(position), onClickListener);
    }

    /**
     * Looks up the four child views once per inflated row, so bind only sets text, visibility and
     * listeners.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        TextView textViewName;
        TextView textViewUrl;
        ImageButton imageButtonDelete;
        ImageButton imageButtonCopy;

        ViewHolder(View itemView) {
            super(itemView);

            textViewName = itemView.findViewById(R.id.tvName);
            textViewUrl = itemView.findViewById(R.id.tvURL);
            imageButtonDelete = itemView.findViewById(R.id.ibDelete);
            imageButtonCopy = itemView.findViewById(R.id.ibCopy);
        }

        /**
         * Sets every visual state in both branches because holders are recycled. A recycled holder
         * keeps its old delete listener, but that button is GONE whenever the new item's id is 0
         * or below, so the old listener cannot fire.
         */
        void bind(final BrowserConfiguration item, final OnClickListener onClickListener) {
            textViewName.setText(item.getName());
            textViewUrl.setText(item.getUrl());
            // Id 0 is what addConfiguration gives the first configuration in an empty store, such
            // as the one built by migration, so that row cannot be deleted from this list.
            if (item.getId() <= 0) {
                textViewUrl.setVisibility(View.GONE);
                imageButtonDelete.setVisibility(View.GONE);
            } else {
                textViewUrl.setVisibility(View.VISIBLE);
                imageButtonDelete.setVisibility(View.VISIBLE);

                imageButtonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickListener.onDeleteClick(item);
                    }
                });
            }

            // Copy and row taps are wired for every item, including id 0.
            imageButtonCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.onCopyClick(item);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickListener.onItemClick(item);
                }
            });

            // The flag is read on every bind and sets both states either way, so rows redrawn after
            // it changes, and recycled holders, show the current value. 0x82 is 130 of 255, about
            // half opacity, which shows the buttons as disabled.
            SharedPreferences sharedPreferences = MXBrowserApplication.androidModule.provideDefaultSharedPreferences();
            boolean changesDisabled = sharedPreferences.getBoolean(resources.getString(R.string.disable_preferences_changes), false);
            imageButtonDelete.setEnabled(!changesDisabled);
            imageButtonDelete.setImageAlpha(changesDisabled ? 0x82 : 0xFF);
            imageButtonCopy.setEnabled(!changesDisabled);
            imageButtonCopy.setImageAlpha(changesDisabled ? 0x82 : 0xFF);
        }
    }

    public interface OnClickListener {
        void onItemClick(BrowserConfiguration item);

        void onDeleteClick(BrowserConfiguration item);

        void onCopyClick(BrowserConfiguration item);
    }
}
