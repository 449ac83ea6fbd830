/*
 * Resolves a page's question and its answer storage each time its view is created, either from the
 * question argument or from a key the host maps to a Page. Subclasses supply the layout through
 * getItemViewId and may hook onInitialised. They read and write the answer through
 * getResponseValue, getResponseDisplay and setResponse. These go to the Page when there is one,
 * and otherwise to the host, keyed by the question id.
 */
package info.obvobex.formslib.wizard.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import info.obvobex.formslib.models.QuestionDef;
import info.obvobex.formslib.wizard.model.Page;

/**
 * Base of the form pages. A page is built for a question (argument "question", its answer is kept by
 * the host through {@link PageFragmentCallbacks}) or for a page key (argument "key", the older wizard:
 * the answer is kept by the host's {@link Page}). The host activity must implement
 * PageFragmentCallbacks and RequestPermissionHandler.
 */
public abstract class BaseFragment extends Fragment {

    public static final String ARG_QUESTION = "question";
    public static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private RequestPermissionHandler mPermissionHandler;
    private QuestionDef mQuestion;
    private Page mPage;

    /**
     * Layout resource inflated by onCreateView for this page.
     */
    public abstract int getItemViewId();

    /** Called once the question and the host are known, before the view is created. */
    protected void onInitialised() {
    }

    /**
     * Replaces any arguments the fragment had, so a fragment is built for a question or for a key,
     * not both.
     */
    public static <T extends Fragment> T forQuestion(T fragment, QuestionDef question) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_QUESTION, question);
        fragment.setArguments(args);
        return fragment;
    }

    public static <T extends Fragment> T withKey(T fragment, String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T forQuestion(QuestionDef question) {
        return (T) forQuestion(this, question);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseFragment> T withKey(String key) {
        return (T) withKey(this, key);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // init runs on every view creation, so question and host are resolved again when the view
        // is rebuilt. Both are then available to onInitialised and getItemViewId.
        init();
        onInitialised();
        return inflater.inflate(getItemViewId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every page shows its question in android.R.id.title; pages may set it again themselves.
        TextView titleView = view.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setText(getTitle());
        }
    }

    private void init() {
        // Fails fast with ClassCastException when the host does not implement
        // PageFragmentCallbacks; RequestPermissionHandler is optional and stays null otherwise.
        if (!(getActivity() instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) getActivity();
        if (getActivity() instanceof RequestPermissionHandler) {
            mPermissionHandler = (RequestPermissionHandler) getActivity();
        }
        Bundle args = getArguments();
        if (args == null) {
            throw new IllegalArgumentException("A question or a page key must be provided");
        }
        mQuestion = args.getParcelable(ARG_QUESTION);
        String key = args.getString(ARG_KEY);
        // A question argument takes precedence; the key is looked up only when none was given.
        if (mQuestion == null && key != null) {
            mPage = mCallbacks.onGetPage(key);
            if (mPage != null) {
                mQuestion = mPage.getMQuestion();
            }
        }
        // A key the host does not know also ends here, since no question was found.
        if (mQuestion == null) {
            throw new IllegalArgumentException("QuestionDef must be provided");
        }
    }

    public QuestionDef getQuestion() {
        return mQuestion;
    }

    @NonNull
    public String getTitle() {
        // The Page's title wins over the question text; a null title becomes an empty string.
        String title = mPage != null ? mPage.getTitle() : mQuestion.getText();
        return title != null ? title : "";
    }

    public PageFragmentCallbacks getCallbacks() {
        return mCallbacks;
    }

    public RequestPermissionHandler getPermissionHandler() {
        return mPermissionHandler;
    }

    @Nullable
    public String getResponseValue() {
        if (mPage != null) return mPage.getResponseValue();
        return mCallbacks.getQuestionResponseValue(mQuestion.getId());
    }

    @Nullable
    public String getResponseDisplay() {
        if (mPage != null) return mPage.getResponseDisplay();
        return mCallbacks.getQuestionResponseDisplay(mQuestion.getId());
    }

    /**
     * Any non-empty stored value counts as answered, even a single space.
     */
    public boolean isCompleted() {
        return !TextUtils.isEmpty(getResponseValue());
    }

    public void setResponse(@Nullable String display) {
        setResponse(display, null);
    }

    /** A null value stores the display text as the value too. */
    public void setResponse(@Nullable String display, @Nullable String value) {
        // A null display is stored as an empty string; the value passes through as given.
        String shown = display != null ? display : "";
        if (mPage != null) {
            mPage.setResponse(shown, value);
        } else if (mCallbacks != null) {
            mCallbacks.setQuestionResponse(mQuestion.getId(), shown, value);
        }
    }
}
