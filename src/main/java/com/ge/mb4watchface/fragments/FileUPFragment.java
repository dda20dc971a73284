/*
 * Last step of an upload. It receives the form fields as arguments, lists them for the user and
 * lets them pick a file through the system picker. In "post" mode it sends the fields, the stored
 * model and the whole file as Base64 in one Volley form POST. The host must be UploadActivity,
 * whose indicator shows while the request runs and whose container switches to the users' faces
 * when the reply starts with "Success".
 */
package com.ge.mb4watchface.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ge.mb4watchface.R;
import com.ge.mb4watchface.activity.UploadActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows what will be posted, lets the user choose the .bin and, in mode "post", posts the fields
 * and the file in one request.
 */
public class FileUPFragment extends Fragment {

    private static final int PICK_BIN = 111;
    /**
     * These serve as both argument keys and form field names. newInstance pairs them by position
     * with its parameters, so the order must match.
     */
    private static final String[] KEYS = {"name", "author", "desc", "lang", "cats", "mode"};
    private Context context;
    private TextView txtinfo, txtfile;
    private Uri fileuri;

    public static FileUPFragment newInstance(String name, String author, String desc, String lang, String cats, String mode) {
        FileUPFragment fragment = new FileUPFragment();
        Bundle args = new Bundle();
        String[] values = {name, author, desc, lang, cats, mode};
        for (int i = 0; i < KEYS.length; i++)
            args.putString(KEYS[i], values[i]);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_up, container, false);
        context = view.getContext();
        ((UploadActivity) context).getSupportActionBar().setTitle("Choose Watchface file");
        Bundle args = requireArguments();
        txtinfo = view.findViewById(R.id.txtinfo);
        txtfile = view.findViewById(R.id.txtfile);
        txtinfo.setText(getString(R.string.txtname) + ": " + args.getString("name") + "\n"
                + getString(R.string.txtauthor) + ": " + args.getString("author") + "\n"
                + getString(R.string.txtdesc) + ": " + args.getString("desc") + "\n"
                + getString(R.string.txtlanguage) + ": " + args.getString("lang") + "\n"
                + getString(R.string.txtcategory) + ": " + args.getString("cats"));

        view.findViewById(R.id.btnchoose).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // No type filter is set, so the picker offers every file.
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, PICK_BIN);
        });
        view.findViewById(R.id.btnpost).setOnClickListener(v -> {
            // Both checks happen on tap: with no file chosen a toast is shown, and any mode other
            // than "post" does nothing.
            if (fileuri == null)
                Toast.makeText(context, R.string.txtnofile, Toast.LENGTH_LONG).show();
            else if ("post".equals(args.getString("mode")))
                post(args);
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves the earlier choice, if any, in place.
        if (requestCode == PICK_BIN && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            fileuri = data.getData();
            txtfile.setText(fileuri.getLastPathSegment());
        }
    }

    private void post(Bundle args) {
        final Map<String, String> params = new HashMap<>();
        for (String key : KEYS)
            params.put(key, args.getString(key));
        // The model is read at post time, so it follows the current preference rather than the one
        // in force when the form opened.
        params.put("model", context.getSharedPreferences("amazfit", Context.MODE_PRIVATE).getString("model", "mb4"));
        try (InputStream in = context.getContentResolver().openInputStream(fileuri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            // The whole file is held in memory before sending. NO_WRAP keeps the encoded value
            // free of line breaks.
            params.put("file", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            // A file that cannot be read is reported like a missing one, and nothing is sent.
            Toast.makeText(context, R.string.txtnofile, Toast.LENGTH_LONG).show();
            return;
        }
        final UploadActivity activity = (UploadActivity) context;
        // The indicator is shown before queuing; both the success and error callbacks hide it
        // again.
        activity.setVisib(false);
        StringRequest request = new StringRequest(Request.Method.POST, "http://watchfaces.example/uploadwf.php",
                response -> {
                    activity.setVisib(true);
                    txtinfo.setText(response);
                    Toast.makeText(context, response, Toast.LENGTH_LONG).show();
                    // Only a reply beginning with "Success" moves on; any other text is left on
                    // screen for the user to read.
                    if (response.startsWith("Success"))
                        activity.switchFragment(new UserWFFragment(), "userwf");
                }, error -> {
                    activity.setVisib(true);
                    txtinfo.setText(error.toString());
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // The request has a 20 second timeout and zero retries, so a slow upload is not posted a
        // second time.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Volley.newRequestQueue(context).add(request);
    }
}
