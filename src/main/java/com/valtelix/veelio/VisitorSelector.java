/*
 * Lists the visitors passed in the launching intent under the "visitors" extra and filters them
 * live as the user types in the search box. The full list stays in visitors, while
 * filteredVisitors is the list the adapter shows. Each keystroke clears and refills that same list
 * object and then notifies the adapter. A visitor matches when the search text appears in the full
 * name or in the email.
 */
package com.valtelix.veelio;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.valtelix.veelio.adapters.VisitorSelectorAdapter;
import com.valtelix.veelio.models.user.User;
import com.valtelix.veelio.utils.MyModalActivity;
import com.valtelix.veelio.utils.Utils;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_selector_with_search)
public class VisitorSelector extends MyModalActivity {

    @ViewById ListView myListView;
    @ViewById EditText editSearch;

    /**
     * Full list read from the intent; filtering never changes it.
     */
    private ArrayList<User> visitors;
    /**
     * Shared by reference with the adapter, so it must be cleared and refilled in place rather
     * than replaced by a new list.
     */
    private ArrayList<User> filteredVisitors = new ArrayList<>();
    private VisitorSelectorAdapter adapter;

    @AfterViews
    @Override
    protected void init() {
        super.init();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            visitors = (ArrayList<User>) getIntent().getSerializableExtra("visitors");
        }

        setTitle(Utils.getString(R.string.visitors));

        // Before any search, the whole list is shown.
        filteredVisitors.addAll(visitors);

        myListView.setEmptyView(findViewById(R.id.emptyListView));

        adapter = new VisitorSelectorAdapter(
                VisitorSelector.this,
                R.layout.row_generic_selector,
                filteredVisitors);

        myListView.setAdapter(adapter);

        editSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

                filteredVisitors.clear();

                // Matching is a case-sensitive substring test: "ana" matches "Mariana Lopez" but
                // not "Ana Lopez". An empty query matches every visitor, which restores the full
                // list.
                for(User myUser : visitors) {
                    String fullname = myUser.getName();
                    // Without a surname only the name is searched; with one, name and surname are
                    // joined by a space and trimmed.
                    if(myUser.getSurname() != null){
                        fullname = (myUser.getName() + " " + myUser.getSurname()).trim();
                    }
                    if(fullname.contains(editSearch.getText().toString()) || myUser.getEmail().contains(editSearch.getText().toString())) {
                        filteredVisitors.add(myUser);
                    }
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

    }
}
