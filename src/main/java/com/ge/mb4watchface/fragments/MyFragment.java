/*
 * Lists the ids saved as downloads or as favourites for the current model, chosen by the title
 * argument, in a grid backed by FavAdapter. The ids come from a comma-terminated string in the
 * "amazfit" preferences under model_downnew or model_favnew, and an empty string shows the no-data
 * text instead. The list is read once per view creation, and FavAdapter replaces this fragment
 * after a deletion so the change appears.
 */
package com.ge.mb4watchface.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ge.mb4watchface.R;
import com.ge.mb4watchface.adapters.FavAdapter;

import java.util.Arrays;
import java.util.List;

public class MyFragment extends Fragment{

    private static final String ARG_Title = "title";
    private String title="",model;
    private Context context;
    private GridView listView;
    private SharedPreferences sharedPreferences;
    private TextView txtnodata;

    public MyFragment() {
        // Required empty public constructor
    }

    public static MyFragment newInstance(String title) {
        MyFragment fragment = new MyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_Title, title);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString(ARG_Title);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_my, container, false);
        context=view.getContext();
        sharedPreferences=context.getSharedPreferences("amazfit", Context.MODE_PRIVATE);
        model=sharedPreferences.getString("model","mb4");
        listView=view.findViewById(R.id.listview);
        txtnodata=view.findViewById(R.id.txtnodata);
        refreshAdpater();
        return view;
    }

    private void refreshAdpater() {

        String favlist="";
        // Only the exact title download selects downloads; any other title, including favourite,
        // selects favourites.
        if(title.equals("download"))
        {
            favlist=sharedPreferences.getString(model+"_downnew","");
        }
        else
        {
            favlist=sharedPreferences.getString(model+"_favnew","");
        }

        if (!favlist.equals("")) {

            txtnodata.setVisibility(View.GONE);
            // Drops the trailing comma before splitting: "12,34," becomes "12,34" and then the ids
            // 12 and 34.
            favlist = favlist.substring(0, favlist.length() - 1);
            // Arrays.asList gives a fixed-size list, so FavAdapter cannot remove rows from it;
            // deletions go through the preference and a fresh fragment instead.
            List<String> imgData = Arrays.asList(favlist.split(","));

            FavAdapter favAdapter=new FavAdapter(context,imgData,title);
            listView.setAdapter(favAdapter);

        }
        else
            txtnodata.setVisibility(View.VISIBLE);
    }

}
