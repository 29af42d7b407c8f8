/*
 * Flattens an ordered set of titled adapters into one list, where each section takes one header
 * row followed by its adapter's rows. getItem, getItemViewType and getView all walk the sections
 * in insertion order, subtracting each section's size (its count plus one) from the position until
 * the position lands inside a section. Headers come from one ArrayAdapter of titles indexed by
 * section order, so each title must be distinct for a header's index to match its section.
 */
package com.mm;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins several adapters into one list, each under a header row made from R.layout.list_header.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;

	private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final ArrayAdapter<String> headers;

	public SeparatedListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header);
	}

	public void addSection(String section, Adapter adapter) {
		headers.add(section);
		sections.put(section, adapter);
	}

	/**
	 * A header counts as one row before the rows of its section; the header itself is its title.
	 */
	public Object getItem(int position) {
		for (String section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return section;
			}
			if (position < size) {
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values()) {
			total += adapter.getCount() + 1;
		}
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers plus every section's own types; ListView hands a recycled
		// convertView back only for the same type, so the ranges must not overlap.
		int total = 1;
		for (Adapter adapter : sections.values()) {
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Section types start after the header type and after all earlier sections' types.
		// Example: section A (2 rows, 1 type) then B (3 rows, 2 types); position 4 passes A (size
		// 3), becomes 1 with type 2, and returns 2 plus B's type for its row 0.
		int type = 1;
		for (String section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return TYPE_SECTION_HEADER;
			}
			if (position < size) {
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are the only rows reported disabled, which is why areAllItemsEnabled answers
		// false.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		int sectionNumber = 0;
		for (String section : sections.keySet()) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0) {
				return headers.getView(sectionNumber, convertView, parent);
			}
			if (position < size) {
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
			sectionNumber++;
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
}
