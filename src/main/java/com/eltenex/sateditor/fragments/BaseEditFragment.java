package com.eltenex.sateditor.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.bandeditor.ConvertersActivity;
import com.eltenex.base.BaseBand;
import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.finder500.interfaces.Constants;
import com.eltenex.parsers.BaseXmlParser;
import com.eltenex.sateditor.interfaces.SateditEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base for editors that show bands as groups and their transponders as children. Subclasses supply
 * the parser, the group context menu, the info text and the storage of edits.
 */
public abstract class BaseEditFragment extends Fragment {

	/**
	 * The adapter reads this list directly, so every change to it must be followed by updateInfo
	 * or notifyDataSetChanged.
	 */
	ArrayList<BaseBand> bands = new ArrayList<>();
	private BaseListAdapter adapter;
	private Parcelable state;
	private ExpandableListView elvMain;
	private SateditEventListener sateditEventListener;

	static PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();
	static XmlResourcesHelper xmlResHelper = XmlResourcesHelper.getInstance();

	private Constants.WorkMode workMode;

	private int storedGroupPosition;
	private int storedChildPosition;

	final String TAG = getClass().getSimpleName();

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_expandable, container, false);
	}

	/**
	 * loadFromXml tests the bands right after fetchXml, so fetching is expected to fill them.
	 */
	abstract BaseXmlParser initParser();

	abstract String makeInfoString(int recordCount, int transponderCount);

	protected abstract int getGroupContextMenu();
	abstract void setEmptyBaseBand();

	abstract void storeSatName(int groupPosition, int childPosition);
	abstract void storeToXml();

	abstract void editTransponder(int groupPosition, int childPosition, boolean isNew);
	abstract void editBand(int groupPosition, boolean isNew);

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		int child, group;
		String info;

		MenuInflater inflater = getActivity().getMenuInflater();
		ExpandableListView.ExpandableListContextMenuInfo info_menu = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		int itemType = ExpandableListView.getPackedPositionType(info_menu.packedPosition);

		boolean isBaseBand = itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
	    group = ExpandableListView.getPackedPositionGroup(info_menu.packedPosition);
		// The menu header shows the band, or "transponder - band" for a child row.
		info = bands.get(group).toString();

		if (isBaseBand) {
			inflater.inflate(getGroupContextMenu(), menu);
		} else {
			inflater.inflate(R.menu.se_transp_context_menu, menu);
			child = ExpandableListView.getPackedPositionChild(info_menu.packedPosition);
			BaseTransponder transponder = bands.get(group).getTransponders().get(child);
			info = transponder.toString() + " - " + info;
		}
		menu.setHeaderTitle(info);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// The adapter is created here so it exists before onViewCreated attaches it to the list.
		adapter = new BaseListAdapter(context);
		// The host activity must implement SateditEventListener. Otherwise attaching fails with a
		// ClassCastException.
		try {
			this.sateditEventListener = (SateditEventListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement onSomeEventListener");
		}
	}

    @Override
    public void onPause() {
        // The list state (expanded groups, scroll) is kept in a field and reapplied in
        // onViewCreated when the view is rebuilt.
        state = elvMain.onSaveInstanceState();
        super.onPause();
	    // Edits are written out on every pause.
	    storeToXml();
    }

	@Override
	public void onResume() {
		super.onResume();
		loadFromXml();
		// Selection is packed as group * 1000 + child. For example, 2005 decodes to group 2, child
		// 5. Java division and remainder truncate toward zero, so negative values decode to
		// negative parts. This only round-trips while child is below 1000.
		int groupChild = restoreFromPreferences();
		storedGroupPosition = groupChild / 1000;
		storedChildPosition = groupChild % 1000;
		boolean selectionStored = (storedGroupPosition != -1) & (storedChildPosition != -1);
		if (selectionStored) {
			ExpandableListAdapter eAdapter = elvMain.getExpandableListAdapter();
			int groupCount = eAdapter.getGroupCount();
			// After a reload the stored positions may be past the end of the list, so both group
			// and child are range-checked before use.
			if (groupCount > storedGroupPosition) {
				elvMain.expandGroup(storedGroupPosition);
				int childCount = eAdapter.getChildrenCount(storedGroupPosition);
				if (childCount > storedChildPosition) {
					// The true argument expands the group if it is still collapsed.
					elvMain.setSelectedChild(storedGroupPosition, storedChildPosition, true);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		int group;
		int child;
		boolean isBaseBand = type == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
	    group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		if (isBaseBand) {
			switch (item.getItemId()) {
				case R.id.sescm_add_satellite:
					editBand(group, true);
					return true;
				case R.id.sescm_edit:
					editBand(group, false);
					return true;
				case R.id.sescm_add_transponder:
					// A new transponder in a band is placed at child position 0.
					editTransponder(group, 0, true);
					return true;
				case R.id.sescm_delete:
					removeBand(group);
					return true;
				case R.id.sescm_top:
					moveBandToTop(group);
					return true;
				default:
					break;
			}
		} else {
			child = ExpandableListView.getPackedPositionChild(info.packedPosition);
			switch (item.getItemId()) {
				case R.id.secm_delete:
					removeTransponder(group, child);
					return true;
				case R.id.secm_edit:
					editTransponder(group, child, false);
					return true;
				case R.id.secm_insert:
					editTransponder(group, child, true);
					return true;
				case R.id.secm_top:
					setTransponderToTop(group, child);
					return true;
				default:
					break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		elvMain = view.findViewById(R.id.elvMain);
		elvMain.setAdapter(adapter);
		elvMain.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			    @Override
			    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// A child click stores the selection and then closes the activity with RESULT_OK,
				// whichever branch the selection takes.
				makeTransponderSelection(groupPosition, childPosition);
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				return true;
			    }
		});
		// Called before registering the context menu so the list has a row to long-press.
		setEmptyBaseBand();
		registerForContextMenu(elvMain);
		// Only set after an earlier onPause has saved it.
		if (state != null) {
			elvMain.onRestoreInstanceState(state);
		}
	}

	/**
	 * If the port's stored converter accepts the transponder and its polarization matches, the
	 * selection is stored directly. Otherwise ConvertersActivity is opened with the transponder
	 * and its packed selector.
	 */
	private void makeTransponderSelection(int groupPosition, int childPosition) {
		BaseTransponder selectedTransponder = bands.get(groupPosition).getTransponders().get(childPosition);
		storeSatName(groupPosition, childPosition);
		BasePort basePort = DrhdDevice.createBasePort(getWorkMode());
		basePort.restoreConverter();
		boolean samePolarization = basePort.isSamePolarizationAsStored(selectedTransponder);
		boolean compatible = basePort.isCompatible(selectedTransponder);
		if (compatible && samePolarization) {
			// Same packing that onResume decodes. For example, group 3, child 12 is stored as
			// 3012.
			basePort.storeSelectionInfo(groupPosition * 1000 + childPosition);
			preferenceHelper.setWorkingMode(workMode);
			basePort.storeTransponder(selectedTransponder);
		} else {
			int selector = groupPosition * 1000 + childPosition;
			Intent intent = new Intent(getActivity(), ConvertersActivity.class);
			intent.putExtra("transponder", selectedTransponder.serialize());
			intent.putExtra("transponder_selector", selector);
			intent.putExtra("working_mode", getWorkMode());
			intent.putExtra("restricted", true);
			startActivity(intent);
		}
	}

	/**
	 * If the first fetch leaves no transponders in any band, it tries once more with a fresh
	 * parser whose file name is cleared.
	 */
	private void loadFromXml() {
		BaseXmlParser baseXmlParser = initParser();
		baseXmlParser.fetchXml();
		if (isBandsEmpty()) {
			baseXmlParser = initParser();
			baseXmlParser.setXmlFilename(null);
			baseXmlParser.fetchXml();
		}
	}

    void setBaseBands(List<BaseBand> bands) {
		        // The cast needs an ArrayList, and any other List type throws. The list is shared,
		        // not copied, so later edits here change the caller's list.
		        this.bands = (ArrayList<BaseBand>) bands;
        updateInfo();
    }

	BaseTransponder getTransponder(int groupPosition, int childPosition) {
		BaseTransponder retval = null;
		try {
			retval = bands.get(groupPosition).getTransponders().get(childPosition);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
        return retval;
	}

    /**
     * Band count is passed as the first argument of makeInfoString. This needs onAttach to have
     * run, since the listener and the adapter are set there.
     */
    void updateInfo() {
		int transponderCount = 0;
		int baseBandCount = 0;
		for (BaseBand band : bands) {
			baseBandCount++;
			transponderCount += band.getSize();
		}
		sateditEventListener.updateInfo(makeInfoString(baseBandCount, transponderCount));
		adapter.notifyDataSetChanged();
	}

	private void removeTransponder(int groupPosition, int childPosition) {
		BaseBand baseband = (BaseBand) adapter.getGroup(groupPosition);
	    ArrayList<BaseTransponder> transponders = baseband.getTransponders();
		transponders.remove(childPosition);
		updateInfo();
	}

	private void setTransponderToTop(int groupPosition, int childPosition) {
		BaseBand baseband = (BaseBand) adapter.getGroup(groupPosition);
		ArrayList<BaseTransponder> transponders = baseband.getTransponders();
		// remove returns the element, which is reinserted at index 0. For example, moving position
		// 2 of [A, B, C] gives [C, A, B].
		BaseTransponder transponder = transponders.remove(childPosition);
		transponders.add(0, transponder);
		updateInfo();
	}

	private void removeBand(int groupPosition) {
		bands.remove(groupPosition);
		// The list keeps one group, so a context menu can still add a band.
		setEmptyBaseBand();
        updateInfo();
	}

	private void moveBandToTop(int groupPosition) {
		BaseBand baseBand = bands.remove(groupPosition);
		bands.add(0, baseBand);
        updateInfo();
	}

	/**
	 * True when no band has any transponders, including when there are no bands at all.
	 */
	boolean isBandsEmpty() {
		int transponderCount = 0;
		for (BaseBand band : bands) {
			transponderCount += band.getSize();
		}
		return (transponderCount == 0);
	}

    /* **********************************************************************************************************
            Class: BaseListAdapter
     **********************************************************************************************************/
    class BaseListAdapter extends BaseExpandableListAdapter {
        private final Context mContext;

        BaseListAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getGroupCount() {
            // Counts come straight from bands, so a replaced list is only shown after
            // notifyDataSetChanged.
            return bands.size();
        }

		/**
		 * Gets the number of children in a specified group.
		 *
		 * @param groupPosition
		 * the position of the group for which the children count should be
		 * returned
		 * @return the children count in the specified group
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			int size = 0;
			if (bands.get(groupPosition).getTransponders() != null)
				size = bands.get(groupPosition).getTransponders().size();
			return size;
		}

		/**
		 * Gets the data associated with the given group.
		 *
		 * @param groupPosition
		 * the position of the group
		 * @return the data child for the specified group
		 */
		@Override
	    public Object getGroup(int groupPosition) {
		        return bands.get(groupPosition);
		    }

		    /**
		     * Gets the data associated with the given child within the given group.
		     *
		     * @param groupPosition
		     * the position of the group that the child resides in
		     * @param childPosition
		     * the position of the child with respect to other children in the
		     * group @return the data of the child
		     */
		@Override
	    public Object getChild(int groupPosition, int childPosition) {
		    return bands.get(groupPosition).getTransponders().get(childPosition);
	    }

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Gets a View that displays the given group. This View is only for the
		 * group--the Views for the group's children will be fetched using
		 * {#link getChildView(int, int, boolean, View, ViewGroup)}
		 *
		 * @param groupPosition
		 * the position of the group for which the View is returned
		 * @param isExpanded
		 * whether the group is expanded or collapsed
		 * @param convertView
		 * the old view to reuse, if possible. You should check that this
		 * view is non-null and of an appropriate type before using. If
		 * it is not possible to convert this view to display the correct
		 * data, this method can create a new view. It is not guaranteed that
		 * the convertView will have been previously created by
		 * {#link getGroupView(int, boolean, View, ViewGroup)}.
		 * @param parent
		 * the parent that this view will eventually be attached to
		 * @return the View corresponding to the group at the specified position
		 */
		@Override
	    public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
		    LayoutInflater inflater;
		    TextView tvGroupView;
		    if (convertView == null) {
			    inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    convertView = inflater.inflate(R.layout.ext_list_groupview, null);
		    }
			tvGroupView = convertView.findViewById(R.id.group_title);
			BaseBand band = bands.get(groupPosition);
			String satInfo = String.format(Locale.getDefault(), "%s (%d)", band.toString(), band.getSize());
		    tvGroupView.setText(satInfo);
		    return convertView;
	    }

		/**
		 * Gets a View that displays the data for the given child within the
		 * given group.
		 *
		 * @param groupPosition
		 * the position of the group that contains the child
		 * @param childPosition
		 * the position of the child (for which the View is returned)
		 * within the group
		 * @param isLastChild
		 * Whether the child is the last child within the group
		 * @param convertView
		 * the old view to reuse, if possible. You should check that this
		 * view is non-null and of an appropriate type before using. If
		 * it is not possible to convert this view to display the correct
		 * data, this method can create a new view. It is not guaranteed that
		 * the convertView will have been previously created by
		 * {#link getChildView(int, int, boolean, View, ViewGroup)}.
		 * @param parent
		 * the parent that this view will eventually be attached to
		 * @return the View corresponding to the child at the specified position
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition,
		                         boolean isLastChild, View convertView, ViewGroup parent) {
			BaseTransponder transponder = bands.get(groupPosition).getTransponders().get(childPosition);
			convertView = LayoutInflater.from(mContext).inflate(R.layout.transponder_list_view, null);
			TextView tvChild = convertView.findViewById(R.id.TextChild);
			tvChild.setText(transponder.toString());
			// The row matching the stored selection is drawn in colorSnr, and every other row in
			// white.
			boolean selected = ((groupPosition == storedGroupPosition) & (childPosition == storedChildPosition));
			if (selected) {
				tvChild.setTextColor(ContextCompat.getColor(mContext, R.color.colorSnr));
			} else
				tvChild.setTextColor(Color.WHITE);
			if (groupPosition == 0 && childPosition == 0) {
				convertView.setEnabled(false);
			}
			return convertView;
		}

		/**
		 * Register an observer that is called when changes happen to the data used
		 * by this adapter.
		 *
		 * @param observer
		 * the object that gets notified when the data set changes.
		 */
		@Override
	    public void registerDataSetObserver(DataSetObserver observer) {
	        super.registerDataSetObserver(observer);
	    }

		/**
		 * Whether the child at the specified position is selectable.
		 *
		 * @param groupPosition
		 * the position of the group that contains the child
		 * @param childPosition
		 * the position of the child within the group
		 * @return whether the child is selectable.
		 */
		@Override
	    public boolean isChildSelectable(int groupPosition, int childPosition) {
	        return true;
	    }

		/**
		 * Indicates whether the child and group IDs are stable across changes to the
		 * underlying data.
		 *
		 * @return whether or not the same ID always refers to the same object
		 *
		 * @see Adapter #hasStableIds()
		 */
		@Override
	    public boolean hasStableIds() {
	        return true;
	    }

		/**
		 * Return whether the items within this adapter are enabled or not.
		 *
		 * @return true if the items are enabled
		 */
		@Override
	    public boolean areAllItemsEnabled() {
	        return true;
	    }
	}

	public Constants.WorkMode getWorkMode() {
		return workMode;
	}

	public void setWorkMode(Constants.WorkMode workMode) {
		this.workMode = workMode;
	}

	// -1001 decodes to group -1 and child -1, meaning no stored selection
	int restoreFromPreferences() {
		return -1001;
	}
}
