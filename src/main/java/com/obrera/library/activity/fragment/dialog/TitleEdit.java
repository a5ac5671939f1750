/*
 * Base dialog for entering one title for a model, used both to create (no model) and to rename (an
 * existing model). createContentView picks the model and fills the input with its title. It wires
 * the keyboard Done action and the save button to submit, which saves and dismisses only when
 * validate finds non-empty text. Subclasses supply loading by id, the heading, the initial title
 * and the save step.
 */
package com.obrera.library.activity.fragment.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.obrera.library.R;
import com.obrera.library.services.Keyboard;

public abstract class TitleEdit<T, Result> extends Dialog<Result> {

    private EditText input = null;
    private View buttonSave = null;
    private T model = null;

    @Override
    protected View createContentView(ViewGroup parent, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // An "id" argument loads that model. Without it getModel() is used, which returns null
        // unless overridden, and a null model also selects the create icon below.
        model = arguments != null && arguments.containsKey("id") ? getModel(arguments.getLong("id")) : getModel();
        View content = LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_title_edit, parent, false);
        setTitle(Html.fromHtml("<big>" + getTitle(model) + "</big>"), model == null ? R.drawable.icon_folder_plus : R.drawable.icon_rename, 0xFF616161);
        input = (EditText) content.findViewById(R.id.input_title);
        // Only the Done action calls submit. It returns true, consuming the action, when the title
        // is empty so the editor stays open, and false after a successful save.
        input.setOnEditorActionListener((textView, actionId, keyEvent) -> (actionId == EditorInfo.IME_ACTION_DONE) && !submit());
        input.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { validate(); }
        });
        buttonSave = parent.findViewById(R.id.button_save);
        buttonSave.setOnClickListener(view -> submit());
        input.setText(model == null ? getModelTitle() : getModelTitle(model));
        input.selectAll();
        // Runs once here so the save button's visibility matches the initial text before any edit.
        validate();
        return content;
    }

    @Override
    public void onResume() {
        super.onResume();
        input.post(() -> Keyboard.setVisible(input, true));
    }

    private boolean validate() {
        boolean validated = !input.getText().toString().isEmpty();
        buttonSave.setVisibility(validated ? View.VISIBLE : View.GONE);
        return validated;
    }

    protected T getModel(){ return null; }
    protected abstract T getModel(long id);
    protected abstract String getTitle(T model);
    protected String getModelTitle(){ return null; }
    protected abstract String getModelTitle(T model);
    protected abstract void save(T model, String title);

    private boolean submit() {
        if(!validate()) return false;
        save(model, input.getText().toString());
        dismiss();
        return true;
    }


}
