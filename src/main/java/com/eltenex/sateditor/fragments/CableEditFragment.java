/*
 * Shows cable groups and their transponders in an expandable list and reloads them from XML on
 * each resume. LoadFromXml prefers a cable.xml file in the Download folder of external storage and
 * otherwise reads the bundled cable XML resource. Both paths fill cablesList, which the inner
 * adapter reads directly. The host context must implement SateditEventListener, which onAttach
 * checks, and the adapter built there is attached to the list in onViewCreated.
 */
package com.eltenex.sateditor.fragments;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.base.Cable;
import com.eltenex.base.CableTransponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.parsers.CablesXmlParser;
import com.eltenex.sateditor.interfaces.SateditEventListener;

import java.io.File;
import java.util.ArrayList;

public class CableEditFragment extends Fragment {
	private final String LOG_TAG = CableEditFragment.class.getSimpleName();
	private final String FILENAME_SD = "cable.xml";
	private DrhdDevice drhdDevice;
	private ExpandableListView elvMain;
	private CablesListAdapter adapter;
	private ArrayList<Cable> cablesList = new ArrayList<>();
	private SateditEventListener sateditEventListener;

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		adapter = new CablesListAdapter(context);
		// A host that does not implement SateditEventListener makes attaching fail with a
		// ClassCastException that names the host.
		try {
			this.sateditEventListener = (SateditEventListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_expandable, container, false);
	}

		@Override
		public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
			elvMain = view.findViewById(R.id.elvMain);
			elvMain.setAdapter(adapter);
			elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					CableTransponder selectedTransponder = cablesList.get(groupPosition).getTransponders().get(childPosition);
					return true;
				}
			});
			// Runs before onResume, so the placeholder group shows only until LoadFromXml clears
			// the list and fills it from XML.
			setEmptyCable();
			registerForContextMenu(elvMain);
		}

	/**
	 * Adds a group named by the sef_new_band string at index 0 only when the list is empty, so
	 * repeated calls add at most one placeholder.
	 */
	public void setEmptyCable () {
		if (cablesList.size() == 0)
			setCables(0, new Cable(getText(R.string.sef_new_band).toString()), false);
	}
	/**
	 * With modify true, only the name of the cable at index is replaced, so its transponders stay,
	 * and index must be 0..size-1. With modify false, the cable is inserted at index, which must
	 * be 0..size, and later groups shift down. Otherwise ArrayList throws
	 * IndexOutOfBoundsException.
	 */
	public void setCables(int index, Cable cable, boolean modify) {
		if (modify) {
			final Cable existing = cablesList.get(index);
			existing.setName(cable.getName());
		} else {
			cablesList.add(index, cable);
		}
		adapter.notifyDataSetChanged();
	}

	/* **********************************************************************************************************
			Class: CablesListAdapter
	 **********************************************************************************************************/
	private class CablesListAdapter extends BaseExpandableListAdapter {

		private final Context mContext;

		class ViewHolder {
			protected TextView text;
			protected CheckBox checkbox;

		}

		public CablesListAdapter(Context c) {
			mContext = c;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int getGroupCount() {
			return cablesList.size();
		}

		@SuppressWarnings("unchecked")
		@Override
		public int getChildrenCount(int groupPosition) {
			int size = 0;
			// A cable without a transponder list counts as having no children, so the list never
			// asks getChild or getChildView for its rows.
			if (cablesList.get(groupPosition).getTransponders() != null)
				size = cablesList.get(groupPosition).getTransponders().size();
			return size;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getGroup(int groupPosition) {
			return cablesList.get(groupPosition);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return cablesList.get(groupPosition).getTransponders().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
		                         View convertView, ViewGroup parent) {
			LayoutInflater inflater;
			TextView tv_terr_info;
			if (convertView == null) {
				inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.ext_terrlist_view, null);
			}

			tv_terr_info = convertView.findViewById(R.id.terrestrial_info);
			Cable group = cablesList.get(groupPosition);

			// For a cable that prints as "A" and has 3 transponders, this shows "A (3)". With no
			// Locale given, String.format uses the default locale.
			String szInfo = String.format("%s (%d)", group.toString(), group.getTransponderCount());

			tv_terr_info.setText(szInfo);
			return convertView;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getChildView(int groupPosition, final int childPosition,
		                         boolean isLastChild, View convertView, ViewGroup parent) {
			CableTransponder transponder = cablesList.get(groupPosition).getTransponders().get(childPosition);
			// Each child row is inflated anew and convertView is ignored, so every call builds a
			// new view.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.transponder_list_view, null);
			TextView tvChild = convertView.findViewById(R.id.TextChild);
			tvChild.setText(transponder.toString());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		String FOLDER_SD = "Download";
		// Runs on every resume, so the list is rebuilt from XML each time the fragment comes back
		// to the foreground.
		LoadFromXml(FOLDER_SD, FILENAME_SD);
	}

	private void LoadFromXml(String folder, String filename) {
		File sd = Environment.getExternalStorageDirectory();
		// For an external storage root R this is R/Download/cable.xml.
		File f = new File(sd.getAbsolutePath() + File.separator + folder + File.separator + filename);
		// Clearing first stops a reload from appending a second copy of the data, and it removes
		// the placeholder added by setEmptyCable.
		cablesList.clear();
		if(f.exists() && f.isFile()) {
			CablesXmlParser parser = new CablesXmlParser(f);
			parser.fetchXML(cablesList);
		} else {
			// When no regular file exists at that path, the bundled cable XML resource is parsed
			// into the same list through a resource-based parser.
			XmlResourceParser resourceParser = getResources().getXml(R.xml.cable);
			CablesXmlParser parser = new CablesXmlParser(resourceParser);
			parser.fetchXMLfromResources(cablesList);
		}
		// The adapter reads cablesList directly, so this refresh is what makes the list show the
		// newly loaded groups.
		adapter.notifyDataSetChanged();
	}

}
