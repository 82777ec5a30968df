/*
 * Shows nearby places as rows built from maps. Unlike the cached adapters, it reuses convertView
 * and rewrites every text field on each call. The name, the title and one combined
 * address-and-distance line come from map keys. Counts and items come from the list given to the
 * constructor, which the superclass never receives.
 */
package com.welmevo.free4u.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welmevo.free4u.R;
import com.welmevo.free4u.Utility;

import java.util.List;
import java.util.Map;

public class VicinoAMeAdapter extends ArrayAdapter<Map<String, Object>> {

	List<Map<String, Object>> lista;
	Context c;
	Activity act;

	public VicinoAMeAdapter(Context context, int resource, List<Map<String, Object>> list, Activity act) {
		super(context, resource);
		c = context;
		this.lista = list;
		this.act = act;
	}

	@SuppressWarnings("static-access")
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// A missing name or title empties its text, so a recycled row keeps nothing of a previous
		// item.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) c.getSystemService(c.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.row_freepon_vicino_a_me_layout, null);
		}

		// The address line starts empty, so a row with none of the three keys shows empty text.
		// For example, "Via Roma 1", "Milano" and "2 km" give "Via Roma 1 Milano  - 2 km", with
		// two spaces before the dash.
		String address = "";
		TextView tvNomeLocale = (TextView) row.findViewById(R.id.tvNomeLocaleVicinoAMe);
		TextView tvTitolo = (TextView) row.findViewById(R.id.tvTitolo);
		TextView tvDistanzaVicinoAMe = (TextView) row.findViewById(R.id.tvDistanzaVicinoAMe);

		if (lista.get(position).get("name") != null) {
			// Only the place name is drawn bold.
			tvNomeLocale.setTypeface(Utility.setFont(act), Typeface.BOLD);
			tvNomeLocale.setText(lista.get(position).get("name").toString());
		} else {
			tvNomeLocale.setText("");
		}

		if (lista.get(position).get("title") != null) {
			tvTitolo.setTypeface(Utility.setFont(act));
			tvTitolo.setText(lista.get(position).get("title").toString());
		} else {
			tvTitolo.setText("");
		}

		if (lista.get(position).get("address") != null) {
			address += lista.get(position).get("address").toString() + " ";
		}

		if (lista.get(position).get("citta") != null) {
			address += lista.get(position).get("citta").toString() + " ";
		}

		if (lista.get(position).get("position") != null) {
			// The distance is added last, after a dash, even when no address or city precedes it.
			address += " - " + lista.get(position).get("position").toString();
		}

		tvDistanzaVicinoAMe.setText(address);
		return row;
	}

	@Override
	public int getCount() {
		// The count comes from lista, since the superclass was built without it.
		return lista.size();
	}

	@Override
	public Map<String, Object> getItem(int index) {
		// Items are read from lista by index, matching the rows built in getView.
		return lista.get(index);
	}

}
