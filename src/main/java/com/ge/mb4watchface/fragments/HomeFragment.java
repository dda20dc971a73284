/*
 * Shows the watch-face catalogue for the current model in a two-column grid, fetched page by page
 * with Volley. onCreateView reads search settings from the "amazfit" preferences, which
 * SearchFragment writes or the clear and recent titles reset. It builds a query URL and requests
 * page 0, and the scroll listener requests the next page as the user nears the end. Each JSON
 * reply is appended to one shared list, and loadData either installs a new WFAdapter or announces
 * the inserted range. The page counter and refresh flag are static, so every instance shares them,
 * and both newInstance and onCreateView reset them.
 */
package com.ge.mb4watchface.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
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
import com.ge.mb4watchface.activity.MainActivity;
import com.ge.mb4watchface.adapters.WFAdapter;
import com.ge.mb4watchface.model.WatchFace;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements OnListFragmentInteractionListener {

    private static final String ARG_Title = "title";
    /**
     * True while the next reply starts a fresh list; the scroll listener clears it when it asks
     * for more.
     */
    private static boolean refresh = true;
    /**
     * Number of pages received so far, which is also the pageno of the next request; it rises only
     * after a reply parses as a JSON array, so a failed page is asked for again with the same
     * number.
     */
    private static int count = 0;
    private String title = "", model, lang, filter, searchtext, cat;
    private OnListFragmentInteractionListener mListener;
    private RecyclerView recyclerView;
    private Context context;
    private List<WatchFace> wfaces;
    private WFAdapter wfAdapter;
    private TextView txtnone;
    private RequestQueue requestQueue;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance(String title) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_Title, title);
        fragment.setArguments(args);
        count = 0;
        refresh=true;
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
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wface_item, container, false);
        context = view.getContext();
        // One queue per view, stopped in onDestroyView.
        requestQueue = Volley.newRequestQueue(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("amazfit", Context.MODE_PRIVATE);
        model = sharedPreferences.getString("model", "mb4");

        recyclerView = view.findViewById(R.id.list);
        txtnone = view.findViewById(R.id.txtnone);
        txtnone.setText("");
        wfaces = new ArrayList<>();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(gridLayoutManager);

        // The page number passed to onLoadMore is ignored; the static count chooses the page.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                refresh = false;
                // cat already ends in &, so pageno follows it directly; with nothing set the query
                // ends in filter=&cats[]=&pageno=0.
                getWatchface("http://wfcatalog.example/getwfs.php?model=" + model + "&lang=" + lang + "&name=" + Uri.encode(searchtext) + "&filter=" + filter + "&" + cat + "pageno=" + count);
            }
        });

        refresh = true;
        count = 0;
        // The clear and recent titles wipe the stored search settings; recent then sets the filter
        // to recent for the request below.
        if (title.equals("clear") || title.equals("recent")) {
            sharedPreferences.edit().putString("seartchtext", "").apply();
            sharedPreferences.edit().putString("lang", "").apply();
            sharedPreferences.edit().putString("filter", "").apply();
            sharedPreferences.edit().putString("cat", "cats[]=&").apply();
        }

        if (title.equals("recent"))
            sharedPreferences.edit().putString("filter", "recent").apply();

        searchtext = sharedPreferences.getString("seartchtext", "");
        lang = sharedPreferences.getString("lang", "");
        filter = sharedPreferences.getString("filter", "");
        cat = sharedPreferences.getString("cat", "cats[]=&");
        wfaces.clear();
        getWatchface("http://wfcatalog.example/getwfs.php?model=" + model + "&lang=" + lang + "&name=" + Uri.encode(searchtext) + "&filter=" + filter + "&" + cat + "pageno=" + count);

        return view;
    }

    /**
     * Sends a GET for one page. MainActivity.setVisib is called with false before the request and
     * with true on an error, on a JSON reply or on a No records found reply, so the context must
     * be a MainActivity.
     */
    private void getWatchface(final String urlpath) {
        ((MainActivity) context).setVisib(false);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, urlpath,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            // Replies under 30 characters are taken as status text rather than
                            // JSON; No records found is shown only while nothing is loaded, so an
                            // empty later page leaves the grid as it is.
                            if (response.length() < 30) {
                                if (response.contains("No records found")) {
                                    ((MainActivity) context).setVisib(true);
                                    if (wfaces.size() == 0)
                                        txtnone.setText(response);
                                }
                            } else {
                                ((MainActivity) context).setVisib(true);

                                JSONArray array = new JSONArray(response);
                                count++;
                                // start keeps the old size so loadData knows where new rows begin:
                                // with 20 faces held and 10 received, rows 20 to 29 are announced.
                                int start = wfaces.size();
                                for (int k = 0; k < array.length(); k++) {
                                    JSONObject object = array.getJSONObject(k);
                                    wfaces.add(new WatchFace(object.getString("wf_id"), object.getString("wf_downloads"), object.getString("wf_name"), object.getString("wf_lang"), object.getString("wf_desc"), object.getString("wf_features"), object.getString("wf_fav"), object.getString("wf_views"), object.getString("wf_author")));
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
                ((MainActivity) context).setVisib(true);
                Log.d("error", error.toString());
            }
        }) {};
        // 5000 ms timeout, up to 2 retries, and Volley's default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    private void loadData(int start) {
        // A first page (refresh true) always gets a new adapter over the list; later pages reuse
        // the existing adapter and create one only if none exists yet.
        if (refresh) {
            wfAdapter = new WFAdapter(context, wfaces, mListener);
            recyclerView.setAdapter(wfAdapter);
        } else {
            if (wfAdapter == null) {
                wfAdapter = new WFAdapter(context, wfaces, mListener);
                recyclerView.setAdapter(wfAdapter);
            } else {
                wfAdapter.notifyItemRangeInserted(start, wfaces.size() - start);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, since it is handed to every WFAdapter so
        // that card taps reach the activity.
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
        // Stops the queue's dispatchers once the view is destroyed, so no further queued requests
        // are sent.
        requestQueue.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that adapters built after detaching pass a null listener instead of reaching
        // a detached activity.
        mListener = null;
    }

    @Override
    public void onListFragmentInteraction(WatchFace watchFace) {

    }
}
