package com.meltelio.android.common.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.common.R;
import com.meltelio.android.common.utils.Logger;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.inject.Inject;

/**
 * Shows a long text in a scrolling view: either a raw resource or a given text. Once the text is
 * in its view, a FinishedLoadingEvent carrying the id the fragment was built with is posted on
 * the bus, so a host can tell which of its viewers is ready.
 */
public class TextViewerFragment extends Fragment {

    /**
     * Posted when a viewer has put its text on screen.
     */
    public static class FinishedLoadingEvent {
        private final String id;

        public FinishedLoadingEvent(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private static final String ARG_RAW_RESOURCE = "raw_resource";
    private static final String ARG_TEXT = "text";
    private static final String ARG_ID = "id";

    @Inject Bus bus;

    public static TextViewerFragment newInstanceWithRawResourceAndId(int rawResource, String id) {
        Bundle args = new Bundle();
        args.putInt(ARG_RAW_RESOURCE, rawResource);
        args.putString(ARG_ID, id);
        return newInstance(args);
    }

    public static TextViewerFragment newInstanceWithTextAndId(String text, String id) {
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        args.putString(ARG_ID, id);
        return newInstance(args);
    }

    private static TextViewerFragment newInstance(Bundle args) {
        TextViewerFragment fragment = new TextViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DaggerInjector.inject(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_text_viewer, container, false);
        ((TextView) view.findViewById(R.id.text)).setText(loadText());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bus.post(new FinishedLoadingEvent(getArguments().getString(ARG_ID)));
    }

    /**
     * A given text wins over a raw resource. An unreadable resource shows as empty.
     */
    private String loadText() {
        Bundle args = getArguments();
        if (args.containsKey(ARG_TEXT)) {
            return args.getString(ARG_TEXT);
        }
        InputStream input = getResources().openRawResource(args.getInt(ARG_RAW_RESOURCE));
        try {
            return CharStreams.toString(new InputStreamReader(input, Charsets.UTF_8));
        } catch (IOException e) {
            Logger.e(e, "Could not read the text");
            return "";
        } finally {
            try {
                input.close();
            } catch (IOException e) {
                Logger.e(e);
            }
        }
    }
}
