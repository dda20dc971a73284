/*
 * Shows users' watch faces in a two-column grid, loading them page by page from a web service with
 * Volley. onCreateView resets paging and requests page 0, and the endless scroll listener asks for
 * the next page as the user nears the end. getWatchface parses each JSON reply into WatchFace
 * objects appended to wfaces, and loadData either installs a fresh adapter or reports the new rows
 * to the existing one, chosen by the refresh flag. The host must be an UploadActivity that also
 * implements OnListFragmentInteractionListener.
 */
package com.ge.mb4watchface.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ge.mb4watchface.EndlessRecyclerViewScrollListener;
import com.ge.mb4watchface.OnListFragmentInteractionListener;
import com.ge.mb4watchface.R;
import com.ge.mb4watchface.activity.UploadActivity;
import com.ge.mb4watchface.adapters.WFAdapter;
import com.ge.mb4watchface.model.WatchFace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserWFFragment extends Fragment implements OnListFragmentInteractionListener {

    private OnListFragmentInteractionListener mListener;
    private RequestQueue requestQueue;
    private List<WatchFace> wfaces;
    private RecyclerView recyclerView;
    private WFAdapter wfAdapter;
    private Context context;
    private TextView txtnone;
    /**
     * Next page number to request; it rises only after a reply parses as a JSON array, so an error
     * or a short status reply makes the next scroll ask for the same page again.
     */
    private int count=0;
    /**
     * True only for the first load of a view, so loadData builds a new adapter; every
     * scroll-triggered load sets it false.
     */
    private boolean refresh=true;

    public UserWFFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_user_wf, container, false);

        context = view.getContext();

        ((UploadActivity) context).getSupportActionBar().setTitle("Users Watchfaces");
        setHasOptionsMenu(true);

        // A new queue is made each time the view is created; onDestroyView stops it.
        requestQueue= Volley.newRequestQueue(context);

        recyclerView = view.findViewById(R.id.list);
        txtnone =view.findViewById(R.id.txtnone);

        txtnone.setText("");
        wfaces = new ArrayList<>();

        GridLayoutManager gridLayoutManager=new GridLayoutManager(context, 2);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page argument from the listener is not used; the request is built from count
                // instead.
                refresh=false;
                getWatchface("http://watchfaces.example/getuserwf.php?pageno="+count);

            }
        });
        // Resets paging before the first request so a recreated view starts again at page 0 with
        // an empty list.
        refresh=true;
        count=0;
        wfaces.clear();
        getWatchface("http://watchfaces.example/getuserwf.php?pageno="+count);


        return view;
    }

    private void getWatchface(String url) {
        ((UploadActivity)context).setVisib(false);
        StringRequest stringRequest=new StringRequest(Request.Method.GET,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Short responses carry a status message instead of a JSON list
                    if(response.length()<30){
                        if(response.contains("No records found")){
                            ((UploadActivity)context).setVisib(true);
                            if(wfaces.size()==0){
                            txtnone.setText(response);
                            }
                        }
                    }else {
                        ((UploadActivity)context).setVisib(true);
                    JSONArray jsonArray=new JSONArray(response);
                        count++;
                        // Size before appending, so loadData knows where the new rows start.
                        int start=wfaces.size();
                    for(int i=0; i<jsonArray.length();i++){
                        JSONObject obj=jsonArray.getJSONObject(i);
                        wfaces.add(new WatchFace(obj.getString("wf_id"),obj.getString("wf_downloads"),obj.getString("wf_name"),
                                obj.getString("wf_lang"),obj.getString("wf_desc"),obj.getString("wf_features"),obj.getString("wf_fav"),
                                obj.getString("wf_views"),obj.getString("wf_author")));
                    }

                        loadData(start);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((UploadActivity)context).setVisib(true);
                Log.d("error",error.toString());
            }
        }){
        };

        // 5000 ms initial timeout, up to two retries, default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000,2,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT ));
        requestQueue.add(stringRequest);
    }

    /**
     * Example: with 20 faces already shown and a page of 10 appended, start is 20 and the adapter
     * is told that 10 rows were inserted at position 20.
     */
    private void loadData(int start) {
        if(refresh){
            wfAdapter=new WFAdapter(context, wfaces,mListener);
            recyclerView.setAdapter(wfAdapter);
        }
        else {

            if(wfAdapter==null) {
                wfAdapter = new WFAdapter(context, wfaces,mListener);
                recyclerView.setAdapter(wfAdapter);
            }
            else
                 wfAdapter.notifyItemRangeInserted(start, wfaces.size()-start);

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is passed into each WFAdapter; onDetach clears it.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        requestQueue.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onListFragmentInteraction(WatchFace item) {

    }
}
