/*
 * Dialog that lists the consumers from a member search response by first and last name. Tapping a
 * row closes the dialog and passes that Consumer to the listener. The list lives in a static field
 * set by newInstance, not in the fragment arguments. Each newInstance call therefore replaces the
 * list that every instance shows and reads on click.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.myorder.entity.SearchMemberResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchMemberDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    public static String TAG = "SearchMemberDialogFragment";
    private ListView searchMemberList;

    /**
     * Shared by all instances: set by newInstance, then read when the view is built and when a row
     * is clicked.
     */
    private static List<Consumer> consumers = new ArrayList<Consumer>();

    public static SearchMemberDialogFragment newInstance(SearchMemberResponse jsonResult) {
        SearchMemberDialogFragment f = new SearchMemberDialogFragment();

        // The response list is used directly as it is, and a null response throws
        // NullPointerException.
        consumers = jsonResult.Consumers;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the dialog title bar; the request is made before the layout is inflated and
        // added.
        getDialog().getWindow().requestFeature(android.view.Window.FEATURE_NO_TITLE);

        return inflater
                .inflate(R.layout.cashcarry__dialogfragment_search_member, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchMemberList = (ListView) view.findViewById(R.id.list_search_member);
        ListAdapter customAdapter = new ListAdapter(getActivity(), R.layout.cashcarry__item_search_member, consumers);
        searchMemberList.setAdapter(customAdapter);
        searchMemberList.setOnItemClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {

        // The dialog closes before the listener runs; pos indexes consumers directly because the
        // adapter was built on that same list.
        dismiss();
        if (listener != null) {
            listener.onItemSelected(consumers.get(pos));
        }
    }

    /**
     * Reuses the recycled row view when one is given and shows first name, a space, then last
     * name; a null item leaves the recycled row's old text.
     */
    public class ListAdapter extends ArrayAdapter<Consumer> {

        public ListAdapter(Context context, int textViewResourceId, List<Consumer> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            View view = v;
            if (view == null) {
                LayoutInflater vi;
                vi = LayoutInflater.from(getContext());
                view = vi.inflate(R.layout.cashcarry__item_search_member, null);
            }

            Consumer consumer = getItem(position);
            if (consumer != null) {
                TextView name = (TextView) view.findViewById(R.id.saarch_member_name);
                name.setText(consumer.FirstName + " " + consumer.LastName);
            }
            return view;
        }
    }

    public interface OnItemSelectedListener {
        public void onItemSelected(Consumer consumer);
    }

    /**
     * Optional; if it is not set, a selection only closes the dialog.
     */
    private OnItemSelectedListener listener;

    public OnItemSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
