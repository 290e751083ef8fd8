// Stand-in for SearchFragment of the leanback library (android.support.v17.leanback), which no
// registry serves: a search screen with a title, a query box, a speech button and a list of result
// rows. Typing and submitting go to the SearchResultProvider; each row of its results adapter is
// shown by the adapter's presenter, and clicking a row reports the row's header item as the item.
package android.support.v17.leanback.app;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Unlike the leanback SearchFragment, which inflates a SearchBar over a RowsFragment, this stub
 * builds a title, a query box with speech button and a ListView in code, and shows each row
 * through the results adapter's presenter.
 */
public class SearchFragment extends Fragment {

    public interface SearchResultProvider {
        /**
         * The rows to show; read when the screen is made.
         */
        ObjectAdapter getResultsAdapter();

        boolean onQueryTextChange(String newQuery);

        boolean onQueryTextSubmit(String query);
    }

    private String myTitle;
    private SearchResultProvider myProvider;
    private OnItemViewClickedListener myItemClickListener;
    private SpeechRecognitionCallback mySpeechCallback;

    private TextView myTitleView;
    private EditText myQueryView;
    private ImageButton mySpeechButton;
    private ListView myResultsView;
    private ObjectAdapter myResults;

    private final BaseAdapter myRowsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return myResults == null ? 0 : myResults.size();
        }

        @Override
        public Object getItem(int position) {
            return myResults.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Presenter presenter = myResults.getPresenter();
            Presenter.ViewHolder holder;
            if (convertView == null) {
                holder = presenter.onCreateViewHolder(parent);
                holder.view.setTag(holder);
            } else {
                holder = (Presenter.ViewHolder) convertView.getTag();
                presenter.onUnbindViewHolder(holder);
            }
            presenter.onBindViewHolder(holder, myResults.get(position));
            return holder.view;
        }
    };

    private final ObjectAdapter.DataObserver myResultsObserver = new ObjectAdapter.DataObserver() {
        @Override
        public void onChanged() {
            myRowsAdapter.notifyDataSetChanged();
        }
    };

    public void setTitle(String title) {
        myTitle = title;
        if (myTitleView != null) {
            myTitleView.setText(title);
        }
    }

    public void setSearchResultProvider(SearchResultProvider provider) {
        myProvider = provider;
        if (myResultsView != null) {
            bindResults();
        }
    }

    public void setOnItemViewClickedListener(OnItemViewClickedListener listener) {
        myItemClickListener = listener;
    }

    /**
     * With a callback, the speech button asks the app to recognize speech; without one there is no
     * speech button.
     */
    public void setSpeechRecognitionCallback(SpeechRecognitionCallback callback) {
        // A null callback hides the speech button here, whereas the leanback fragment keeps the
        // button and falls back to its own SpeechRecognizer.
        mySpeechCallback = callback;
        if (mySpeechButton != null) {
            mySpeechButton.setVisibility(callback != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Asks for free-form speech, prompting with the title.
     */
    public Intent getRecognizerIntent() {
        // The leanback version also asks for partial results; this stub sets only the language
        // model and prompt.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (myTitle != null) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, myTitle);
        }
        return intent;
    }

    /**
     * Puts the best match of a speech recognizer result in the query box and, if asked, submits it.
     */
    public void setSearchQuery(Intent intent, boolean submit) {
        ArrayList<String> matches = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (matches == null || matches.isEmpty()) return;
        String query = matches.get(0);
        if (myQueryView != null) {
            myQueryView.setText(query);
            myQueryView.setSelection(query.length());
        }
        if (submit && myProvider != null) {
            myProvider.onQueryTextSubmit(query);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        myTitleView = new TextView(context);
        myTitleView.setText(myTitle);
        root.addView(myTitleView);

        LinearLayout bar = new LinearLayout(context);
        mySpeechButton = new ImageButton(context);
        mySpeechButton.setImageResource(android.R.drawable.ic_btn_speak_now);
        mySpeechButton.setVisibility(mySpeechCallback != null ? View.VISIBLE : View.GONE);
        mySpeechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mySpeechCallback != null) {
                    mySpeechCallback.recognizeSpeech();
                }
            }
        });
        bar.addView(mySpeechButton);
        myQueryView = new EditText(context);
        myQueryView.setSingleLine(true);
        myQueryView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        myQueryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (myProvider != null) {
                    myProvider.onQueryTextChange(s.toString());
                }
            }
        });
        myQueryView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_DOWN;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) return false;
                if (myProvider != null) {
                    myProvider.onQueryTextSubmit(view.getText().toString());
                }
                return true;
            }
        });
        bar.addView(myQueryView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(bar);

        myResultsView = new ListView(context);
        myResultsView.setAdapter(myRowsAdapter);
        myResultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (myItemClickListener == null) return;
                Row row = (Row) myResults.get(position);
                // Leanback reports the clicked item inside the row and the row's view holder; this
                // stub passes the row's header item as the item and null for the row holder.
                myItemClickListener.onItemClicked((Presenter.ViewHolder) view.getTag(), row.getHeaderItem(), null, row);
            }
        });
        root.addView(myResultsView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        bindResults();
        return root;
    }

    @Override
    public void onDestroyView() {
        if (myResults != null) {
            myResults.unregisterObserver(myResultsObserver);
            myResults = null;
        }
        myTitleView = null;
        myQueryView = null;
        mySpeechButton = null;
        myResultsView = null;
        super.onDestroyView();
    }

    private void bindResults() {
        if (myResults != null) {
            myResults.unregisterObserver(myResultsObserver);
        }
        myResults = myProvider == null ? null : myProvider.getResultsAdapter();
        if (myResults != null) {
            myResults.registerObserver(myResultsObserver);
        }
        myRowsAdapter.notifyDataSetChanged();
    }
}
