/*
 * Shows unicable manufacturers as groups and their products as children in an expandable list,
 * lets the user add, edit, reorder and delete them through context menus and dialogs, and saves
 * the list to an XML file. The inner adapter reads the outer manufacturers field on every call, so
 * replacing or mutating that list and then calling updateInfo is enough to refresh the screen.
 * onResume loads the list through UnicableXmlParser, whose listener swaps in the parsed list, and
 * onPause writes the current list back with storeToXml. The last clicked product is kept in
 * PreferenceHelper and decoded in onResume to highlight and select that row.
 */
package com.eltenex.unicableeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.eltenex.R;
import com.eltenex.base.UnicableManufacturer;
import com.eltenex.base.UnicableProduct;
import com.eltenex.finder500.helpers.PreferenceHelper;
import com.eltenex.finder500.helpers.XmlResourcesHelper;
import com.eltenex.parsers.UnicableXmlParser;
import com.eltenex.unicableeditor.dialogs.Unicable2ProductEditDialog;
import com.eltenex.unicableeditor.dialogs.UnicableManufacturerEditDialog;
import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class UnicableEditFragment extends Fragment {

    final String TAG = this.getClass().getSimpleName();

    private static final XmlResourcesHelper xmlResHelper = XmlResourcesHelper.getInstance();
    private static final PreferenceHelper preferenceHelper = PreferenceHelper.getInstance();

    /**
     * Group data for the adapter; not final because each parser listener replaces it wholesale.
     */
    private ArrayList<UnicableManufacturer> manufacturers = new ArrayList<>();
    private Context context;
    private BaseListAdapter adapter;
    /**
     * Group and child of the stored selection, set only in onResume; getChildView compares against
     * them to colour the preferred product.
     */
    private int storedGroupPosition;

    private int storedChildPosition;
    private ExpandableListView elvMain;
    /**
     * Expansion and scroll state of the list, saved in onPause and reapplied in onViewCreated when
     * the view is rebuilt.
     */
    private Parcelable state;
    /**
     * Optional; when null a child click only stores the selection.
     */
    private UnicableFragmentListener listener;

    public static UnicableEditFragment newInstance() {
        return new UnicableEditFragment();
    }

    void setUnicableFragmentListener(UnicableFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        elvMain = v.findViewById(R.id.elvMain);
        elvMain.setAdapter(adapter);
        // Stores the clicked position before notifying the listener; returning true consumes the
        // click. The highlight fields are not changed here, so the colour moves only after the
        // next onResume.
        elvMain.setOnChildClickListener((parent, childView, groupPosition, childPosition, id) -> {
            preferenceHelper.setEditorSelectedUnicable(groupPosition, childPosition);

            UnicableManufacturer manufacturer = manufacturers.get(groupPosition);
            UnicableProduct product = manufacturer.getProducts().get(childPosition);

            if (listener != null) {
                listener.onDeviceSelected(manufacturer.getName(), product);
            }

            return true;
        });

        // On first creation the list is still empty, because loading happens later in onResume, so
        // a placeholder group is added and the view has a row to long-press.
        setEmptyBaseBand();

        registerForContextMenu(elvMain);

        // Restored after the adapter is set, so the saved expansion applies to existing groups.
        if (state != null) {
            elvMain.onRestoreInstanceState(state);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_expandable, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The adapter needs a Context, and onAttach runs before onViewCreated, which sets this
        // adapter on the list.
        adapter = new BaseListAdapter(context);

        this.context = context;
    }

    @Override
    public void onPause() {
        // List state is captured before the view can go away, then the whole list is written to
        // XML on every pause.
        state = elvMain.onSaveInstanceState();
        super.onPause();

        storeToXml();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parser listener replaces manufacturers and refreshes the adapter before the stored
        // selection is applied.
        loadFromXml();

        int result = preferenceHelper.getEditorSelectedUnicable();
        // The preference packs both indices into one int: 2005 gives group 2 and child 5.
        storedGroupPosition = result / 1000;
        storedChildPosition = result % 1000;

        // A stored -1 gives group 0 and child -1 in Java integer arithmetic, so the child check
        // stops any selection.
        boolean selectSuccess = storedGroupPosition != -1 & storedChildPosition != -1;
        if (selectSuccess) {
            ExpandableListAdapter adapter = elvMain.getExpandableListAdapter();
            // Stored indices can be out of range after the list changed, so each level is checked
            // before it is expanded or selected.
            if (adapter.getGroupCount() > storedGroupPosition) {
                elvMain.expandGroup(storedGroupPosition);

                if (adapter.getChildrenCount(storedGroupPosition) > storedChildPosition) {
                    elvMain.setSelectedChild(storedGroupPosition, storedChildPosition, true);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();

        // The cast holds because only elvMain is registered for a context menu, and it supplies
        // ExpandableListContextMenuInfo.
        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;

        boolean isGroup = ExpandableListView.getPackedPositionType(info.packedPosition) ==
                ExpandableListView.PACKED_POSITION_TYPE_GROUP;

        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);

        // A group header shows the manufacturer; a child header becomes "product - manufacturer".
        String title = manufacturers.get(groupPosition).toString();

        if (isGroup) {
            // Groups and children inflate different menus, and onContextItemSelected matches their
            // separate item ids.
            inflater.inflate(R.menu.se_uni2_context_menu, menu);
        }
        else {
            inflater.inflate(R.menu.se_transp_context_menu, menu);

            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            UnicableManufacturer manufacturer = manufacturers.get(groupPosition);

            title = manufacturer.getProducts().get(childPosition).toString()
                    + " - " + title;
        }

        menu.setHeaderTitle(title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();

        boolean isGroup = ExpandableListView.getPackedPositionType(info.packedPosition) ==
                ExpandableListView.PACKED_POSITION_TYPE_GROUP;

        int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);

        if (isGroup) {
            switch (item.getItemId()) {
                case R.id.sescm_add_satellite:
                    editManufacturer(groupPosition, true);
                    return true;
                case R.id.sescm_add_transponder:
                    // A new product from the group menu is inserted at index 0 of that
                    // manufacturer.
                    editProduct(groupPosition, 0, true);
                    return true;
                case R.id.sescm_edit:               //Edit
                    editManufacturer(groupPosition, false);
                    return true;
                case R.id.sescm_delete:             //delete
                    removeManufacturer(groupPosition);
                    return true;
                case R.id.sescm_top:                //Top
                    moveManufacturerToTop(groupPosition);
                    return true;
                }
        }
        else {
            int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
            switch (item.getItemId()) {
                case R.id.secm_edit:                //Edit
                    editProduct(groupPosition, childPosition, false);
                    return true;
                case R.id.secm_delete:              //Delete
                    removeProduct(groupPosition, childPosition);
                    return true;
                case R.id.secm_top:                 //Move to top
                    setProductToTop(groupPosition, childPosition);
                    return true;
                case R.id.secm_insert:              //Insert
                    // Inserts the new product at the long-pressed position, pushing the existing
                    // product down one place.
                    editProduct(groupPosition, childPosition, true);
                    return true;
            }
        }

        // Ids not handled above fall through to the default handling.
        return super.onContextItemSelected(item);
    }

    /**
     * Deletes only after the user confirms; the message shows the manufacturer's product count and
     * name.
     */
    private void removeManufacturer(int position) {
        final UnicableManufacturer manufacturer = manufacturers.get(position);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.warning);
        builder.setMessage(context.getString(R.string.uni_del_confirm, manufacturer.getSize(),
                manufacturer.getName()));

        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            manufacturers.remove(position);
            // The list keeps one group, so a context menu can still add a manufacturer.
            setEmptyBaseBand();
            updateInfo();
        });

        builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> dialog.dismiss());
        builder.setCancelable(true);

        builder.show();
    }

    private void moveManufacturerToTop(int position) {
        // remove returns the moved element, which is reinserted first: moving index 3 of [a,b,c,d]
        // gives [d,a,b,c].
        manufacturers.add(0, manufacturers.remove(position));
        updateInfo();
    }

    /**
     * For a new manufacturer the dialog starts with the default name and the result is appended at
     * the end of the list, not at position; otherwise the existing entry is renamed in place.
     */
    private void editManufacturer(final int position, boolean isNew) {
        UnicableManufacturer manufacturer = manufacturers.get(position);

        String name = isNew ? getString(R.string.sef_new_manufacturer) :
                manufacturer.getName();

        UnicableManufacturerEditDialog dialog = UnicableManufacturerEditDialog
                .newInstance(name);

        dialog.setUpdateListener(newName -> {
            if (isNew) {
                manufacturers.add(new UnicableManufacturer(newName));
            }

            else {
                manufacturer.setName(newName);
            }

            updateInfo();

        });

        dialog.show(getActivity().getSupportFragmentManager(), "edit__unicable_manufacturer");
    }

    /**
     * Existing products are passed to the dialog serialized, and new ones as null; the dialog
     * returns JSON that Gson turns into a fresh UnicableProduct, which either replaces the entry
     * or is inserted at childPosition.
     */
    private void editProduct(int groupPosition, final int childPosition, boolean isNew) {
        String serialized = null;
        if (!isNew) {
            serialized = getProduct(groupPosition, childPosition).serialize();
        }

        Unicable2ProductEditDialog dialog = Unicable2ProductEditDialog.newInstance(serialized);

        dialog.setUpdateListener(productJson -> {
            // The manufacturer is looked up again when the dialog returns, by the group index
            // captured when it opened.
            UnicableManufacturer manufacturer = manufacturers.get(groupPosition);

            UnicableProduct product = new Gson().fromJson(productJson, UnicableProduct.class);

            if (isNew) {
                manufacturer.getProducts().add(childPosition, product);
            }
            else {
                manufacturer.getProducts().set(childPosition, product);
            }

            updateInfo();

        });

        dialog.show(getActivity().getSupportFragmentManager(), "edit_unicable_product");
    }

    /**
     * Returns null when either index is out of range, after printing the stack trace.
     */
    private UnicableProduct getProduct(int groupPosition, int childPosition) {
        UnicableProduct product = null;
        try {
            UnicableManufacturer manufacturer = manufacturers.get(groupPosition);
            product = manufacturer.getProducts().get(childPosition);
        }
        catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return product;
    }

    private void setProductToTop(int groupPosition, int childPosition) {
        // adapter.getGroup reads the same manufacturers list, so the edit shows up after
        // updateInfo.
        UnicableManufacturer manufacturer = (UnicableManufacturer) adapter.getGroup(groupPosition);
        ArrayList<UnicableProduct> products = manufacturer.getProducts();
        products.add(0, products.remove(childPosition));

        updateInfo();
    }

    private void removeProduct(int groupPosition, int childPosition) {
        UnicableManufacturer manufacturer = (UnicableManufacturer) adapter.getGroup(groupPosition);
        ArrayList<UnicableProduct> products = manufacturer.getProducts();
        products.remove(childPosition);

        updateInfo();
    }

    /**
     * Acts only on an empty list, adding one group named with the default manufacturer text so the
     * menu can still be opened.
     */
    private void setEmptyBaseBand() {
        if (manufacturers.size() == 0) {
            String name = getText(R.string.sef_new_manufacturer).toString();

            UnicableManufacturer manufacturer = new UnicableManufacturer(name);

            manufacturers.add(manufacturer);

            updateInfo();
        }
    }

    /**
     * If the first fetch leaves no products in any manufacturer, a second parser with its XML
     * filename set to null is tried once; both parsers replace the list through the same listener.
     */
    private void loadFromXml() {
        UnicableXmlParser parser = initParser();
        parser.fetchXml();

        if (isBandsEmpty()) {
            parser = initParser();
            parser.setXmlFilename(null);
            parser.fetchXml();
        }
    }

    private UnicableXmlParser initParser() {
        UnicableXmlParser parser = new UnicableXmlParser(context);
        parser.setParserListener(manufacturers -> {
            this.manufacturers = manufacturers;
            updateInfo();
        });

        return parser;
    }

    /**
     * Sums product counts over all manufacturers; an empty list or groups with no products both
     * count as empty.
     */
    private boolean isBandsEmpty() {
        int listSize = 0;

        for (UnicableManufacturer manufacturer : manufacturers) {
            listSize += manufacturer.getSize();
        }

        return listSize == 0;
    }

    private void storeToXml() {
        // FileWriter replaces the whole file; manufacturers are written in list order inside the
        // unicable and lnb elements, so the order on screen is the order saved.
        String filename = xmlResHelper.getXmlFilename("unicable.xml");
        try (FileWriter fr = new FileWriter(filename);
             BufferedWriter bw = new BufferedWriter(fr)) {
            bw.write("<?xml version=\"1.0\" encoding=\"utf-8\"?> \n");
            bw.write("<unicable><lnb>\n");

            for (UnicableManufacturer manufacturer : manufacturers) {
                bw.write(manufacturer.toXmlString());
            }

            bw.write("</lnb></unicable>");
        }
        catch(IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every change to the list ends here so the list view redraws from manufacturers.
     */
    private void updateInfo() {
        adapter.notifyDataSetChanged();
    }

    public interface UnicableFragmentListener {
        void onDeviceSelected(String manufacturer, UnicableProduct product);
    }

    /**
     * Inner class, so every callback reads the fragment's current manufacturers field and
     * highlight positions.
     */
    class BaseListAdapter extends BaseExpandableListAdapter {

        private final Context mContext;

        BaseListAdapter(Context context) {
            this.mContext = context;
        }

        public Object getChild(int groupPosition, int childPosition) {
            return manufacturers.get(groupPosition).getProducts().get(childPosition);
        }

        /**
         * Child and group ids are just their positions.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        public int getChildrenCount(int groupPosition) {
            // A manufacturer with a null product list is shown with no children.
            return (manufacturers.get(groupPosition).getProducts() != null)
                    ? manufacturers.get(groupPosition).getProducts().size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return manufacturers.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return manufacturers.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            String title;

            // Group rows are reused when the list passes a view back, and inflated only when none
            // is given.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.ext_list_groupview, null);
            }

            TextView groupTitle = convertView.findViewById(R.id.group_title);

            UnicableManufacturer manufacturer = manufacturers.get(groupPosition);
            // Shows the manufacturer text followed by its product count, for example four products
            // give a title ending in "(4)".
            title = String.format(Locale.getDefault(), "%s (%d)", manufacturer.toString(),
                    manufacturer.getSize());

            groupTitle.setText(title);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final UnicableProduct product = manufacturers.get(groupPosition).getProducts()
                    .get(childPosition);

            // Child rows are always inflated fresh and convertView is ignored, so the disabled
            // state set below never carries over to a recycled row.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.transponder_list_view, null);

            TextView txtListChild = convertView.findViewById(R.id.TextChild);
            txtListChild.setText(product.toString());

            // Colours the product that matches the selection loaded in onResume; every other
            // product is white.
            boolean isPreferredTransponder = (groupPosition == storedGroupPosition)
                    & (childPosition == storedChildPosition);

            if (isPreferredTransponder){
                txtListChild.setTextColor(ContextCompat.getColor(mContext, R.color.colorSnr));
            }
            else {
                txtListChild.setTextColor(Color.WHITE);
            }

            // The first product of the first group is the only row drawn disabled.
            if (groupPosition == 0 && childPosition == 0) {
                convertView.setEnabled(false);
            }

            return convertView;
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
}
