/*
 * Collects a watch face's name, description, author, checked categories and one language, then
 * hands them to the next upload step. onCreateView fills two three-column grids from string arrays
 * and wires the next button. A click runs validateFields, reads the category and language choices
 * that the adapters keep in static fields, and replaces this screen through
 * UploadActivity.switchFragment with a FileUPFragment marked "post". The view's context is cast to
 * UploadActivity, so the fragment only works inside that activity.
 */
package com.ge.mb4watchface.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.R;
import com.ge.mb4watchface.activity.UploadActivity;
import com.ge.mb4watchface.adapters.CBAdapter;
import com.ge.mb4watchface.adapters.LangAdapter;

import java.util.Arrays;
import java.util.List;

public class UploadFragment extends Fragment {

    private Context context;
    /**
     * Category names in grid order; getSavedItems reads checked states by the same index, so this
     * must stay the list the category adapter was given.
     */
    private List<String> list;
    private EditText editdesc,editname,editauthor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_upload, container, false);
        context=view.getContext();
        ((UploadActivity) context).getSupportActionBar().setTitle("Post/Upload Watchface");
        setHasOptionsMenu(true);
        editdesc=view.findViewById(R.id.editdesc);
        editname=view.findViewById(R.id.editName);
        Button btnnext=view.findViewById(R.id.btnnext);
        editauthor=view.findViewById(R.id.editauthor);

        final RecyclerView recyclerView = view.findViewById(R.id.recycle);
        final RecyclerView recyclerViewlan = view.findViewById(R.id.recyclelang);

        String[] categories=getResources().getStringArray(R.array.category);
        list= Arrays.asList(categories);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerView.setAdapter(new CBAdapter(list));

        String[] language=getResources().getStringArray(R.array.lang);
        List<String>  langlist= Arrays.asList(language);
        recyclerViewlan.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerViewlan.setAdapter(new LangAdapter(langlist));



        btnnext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(validateFields()){
                    // The grid shows R.array.lang, but the stored value comes from
                    // R.array.language at the same index, so both arrays must list languages in
                    // the same order and length.
                    String[] language=getResources().getStringArray(R.array.language);
                    String lan=language[LangAdapter.langselect];

                    FileUPFragment fragment=FileUPFragment.newInstance(editname.getText().toString(),editauthor.getText().toString(),editdesc.getText().toString(),lan,getSavedItems(),"post");
                    ((UploadActivity)context).switchFragment(fragment,"upload");
                }
            }
        });

        return view;
    }


    /**
     * Checks name, description and author in that order and marks only the first empty one, so one
     * click shows at most one error; text made only of spaces counts as filled.
     */
    private boolean validateFields() {
        if(editname.getText().toString().equals("")){
            editname.setError(getString(R.string.txtvalidbin6));
            return false;
        }
        else if(editdesc.getText().toString().equals("")){
            editdesc.setError(getString(R.string.txtvalidbin7));
            return false;
        }
        else if(editauthor.getText().toString().equals("")){
                editauthor.setError(getString(R.string.txtvalidbin8));
                return false;
        }
        return true;
    }



    // Joins the checked categories with commas; falls back to "Day" when none is checked.
    private String getSavedItems() {
        String items="";
        boolean selected;

        for (int j=0;j<list.size();j++){

            // Index j lines up with list because the adapter was built from that same list.
            selected= CBAdapter.itemStateArray.get(j);
            if (selected) {
                items+=list.get(j)+",";
            }
        }
        // Example: with three categories named A, B and C and the first and third checked, items
        // becomes "A,C," and the trailing comma is cut to give "A,C"; with none checked there is
        // no comma and "Day" is sent.
        if(items.contains(","))
        items=items.substring(0,items.lastIndexOf(","));
        else
            items="Day";

        return items;
    }

}
