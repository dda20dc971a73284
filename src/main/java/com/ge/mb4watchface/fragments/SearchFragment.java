/*
 * Collects search criteria (free text, one language, a sort filter and any number of categories)
 * and stores them in the "amazfit" preferences under the keys HomeFragment reads. The category and
 * language grids use CBAdapter and LangAdapter, and their selections are read back through static
 * fields when the search button is pressed. Pressing search saves the four values and asks
 * MainActivity to show a new HomeFragment, which builds the catalogue query from them.
 */
package com.ge.mb4watchface.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ge.mb4watchface.R;
import com.ge.mb4watchface.activity.MainActivity;
import com.ge.mb4watchface.adapters.CBAdapter;
import com.ge.mb4watchface.adapters.LangAdapter;

import java.util.Arrays;
import java.util.List;

public class SearchFragment extends Fragment {
    private Context context;
    private SharedPreferences sharedpreferences;
    private RadioGroup radioGroup;
    private List<String> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_search, container, false);
        context=view.getContext();
        sharedpreferences=context.getSharedPreferences("amazfit",Context.MODE_PRIVATE);
        RecyclerView recyclerView = view.findViewById(R.id.recycle);
        RecyclerView recyclelang = view.findViewById(R.id.recyclelang);
        final EditText editSearch=view.findViewById(R.id.editSearch);
        Button btnSearch=view.findViewById(R.id.btnSearch);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btnSearch.setTextColor(Color.WHITE);
        }

        radioGroup=view.findViewById(R.id.radiogrp);

        // Category strings are sent as they are in the cats[] parameters, and their order must
        // match the positions CBAdapter records as checked.
        list = Arrays.asList(getResources().getStringArray(R.array.category));
        List<String> listlang = Arrays.asList(getResources().getStringArray(R.array.lang));

        GridLayoutManager gridLayoutManager=new GridLayoutManager(context,3);
        recyclerView.setLayoutManager(gridLayoutManager);
        CBAdapter optionsListAdapter = new CBAdapter(list);
        recyclerView.setAdapter(optionsListAdapter);

        GridLayoutManager gridLayoutManagerlang=new GridLayoutManager(context,3);
        recyclelang.setLayoutManager(gridLayoutManagerlang);
        LangAdapter langAdapter = new LangAdapter(listlang);
        recyclelang.setAdapter(langAdapter);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);

                String seartchtext=editSearch.getText().toString();
                // LangAdapter.langselect indexes the language code array, which runs parallel to
                // the lang label array the adapter shows, so the saved value is a code rather than
                // a label.
                String langtext=getResources().getStringArray(R.array.language)[LangAdapter.langselect];
                // recent is kept when no radio button is checked (id -1) or when the checked one
                // is not among the cases below.
                String filterstr="recent";
                switch (radioGroup.getCheckedRadioButtonId())
                {
                    case R.id.radiodown:
                        filterstr="top";
                        break;
                    case R.id.radiofav:
                        filterstr="fav";
                        break;
                    case R.id.radioview:
                        filterstr="view";
                        break;
                }
                String mycat=getSavedItems();
                // Each apply() updates the in-memory preferences at once, so the HomeFragment
                // created next reads these values even before they reach disk.
                sharedpreferences.edit().putString("seartchtext", seartchtext).apply();
                sharedpreferences.edit().putString("lang", langtext).apply();
                sharedpreferences.edit().putString("filter", filterstr).apply();
                sharedpreferences.edit().putString("cat", mycat).apply();

                ((MainActivity)context).switchFragment(HomeFragment.newInstance("Home"),"");
            }
        });

        return view;
    }

    private void hideKeyboard(View view)
    {
        if(view!=null)
        {
            InputMethodManager inputManager=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputManager != null)
                inputManager.hideSoftInputFromWindow(view.getWindowToken(),0);
        }
    }

    /**
     * Builds the cats[] query fragment from CBAdapter's static checked states, indexed like the
     * category array: checking entries 0 and 2 of A, B, C gives cats[]=A&cats[]=C&. With none
     * checked it returns cats[]=&, the same default HomeFragment uses, and the trailing & is
     * needed because HomeFragment appends pageno= straight after it.
     */
    private String getSavedItems() {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (CBAdapter.itemStateArray.get(i)) {
                items.append("cats[]=").append(list.get(i)).append("&");
            }
        }
        String mycat=items.toString();
        if(mycat.equals(""))
            mycat="cats[]=&";
        else
            mycat=items.toString();
        return mycat;
    }
}
