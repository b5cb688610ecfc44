/*
 * Hosts an EditText that mirrors the value of an input field model and reports edits back to it.
 * Typing goes through onTextChanged, which claims the page's editing field for the current
 * orientation and pushes the text into the model. Model value changes come back through
 * handlePropertyChange and refreshText, which are skipped while this field is the one being
 * edited. Text set by code raises suppressTextEvents, so it updates the model without claiming the
 * editing field. Detaching or the IME done action releases the claim, and a theme is drawn as a
 * BorderDrawable background with padding equal to the border width.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.InputFieldWidget;
import com.braririx.iviewercore.util.TextParsers;

import java.beans.PropertyChangeEvent;

/**
 * Manages an input field.
 */
public final class TextInputWidget extends ModelViewGroup implements TextWatcher, TextView.OnEditorActionListener {

    /**
     * Our inner edit text.
     */
    final EditText editText;

    /**
     * True if we're setting text programmatically.
     */
    boolean suppressTextEvents;

    public TextInputWidget(Context context, com.braririx.iviewercore.element.Element model) {
        super(context, model);
        com.braririx.iviewercore.element.InputFieldWidget field = (InputFieldWidget) model;

        // Create edit text.
        editText = new EditText(getContext());
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setLinksClickable(false);

        // Setup input type.
        editText.setInputType(field.getInputType());
        editText.setFadingEdgeLength(0);

        editText.setHorizontalFadingEdgeEnabled(false);
        editText.setOnEditorActionListener(this);

        // Add hint.
        String hint = field.getHint();
        // The hint is taken as non-null, and an empty hint is not applied.
        if (!hint.isEmpty()) {
            editText.setHint(hint);
        }

        // The theme is applied before the editor is added, so the editor starts with its colors,
        // padding and background.
        com.braririx.iviewercore.element.ElementStyle theme = getTheme();
        if (theme != null) {
            applyTheme(theme);
        }

        addView(editText);
    }

    private void refreshText() {
        // A missing model or a null value is shown as an empty string.
        String value = model == null ? "" : model.getValue();
        if (value == null) {
            value = "";
        }
        if (isMainThread()) {
            // Raising the flag keeps onTextChanged from claiming the editing field for a change
            // made by code; the model still receives the text.
            suppressTextEvents = true;
            try {
                editText.setText(value);
            } catch (Exception ignored) {
                // Something wrong with this text
            }
            suppressTextEvents = false;
        } else {
            // Off the main thread, the same guarded set is posted as a SetTextTask.
            post(new SetTextTask(this, value));
        }
    }

    @Override
    public void destroy() {
        if (editText != null) {
            editText.setOnEditorActionListener(null);
        }

        super.destroy();
    }

    @Override
    protected boolean needsDrawing() {
        com.braririx.iviewercore.element.ElementState displayProperties = this.displayProperties;

        // A border image in the current theme also requires drawing.
        return super.needsDrawing()
                || (displayProperties != null && displayProperties.theme != null && displayProperties.theme.getBorderImage() != null);
    }

    /**
     * Focuses the internal editor.
     */
    public void focusEditor() {
        editText.requestFocus();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The watcher is added before refreshText, so the initial value also passes through
        // onTextChanged into the model, with the editing field left untouched.
        editText.addTextChangedListener(this);

        // Set value when we're attached, posting to the UI thread if needed.
        refreshText();
    }

    @Override
    protected void onDetachedFromWindow() {
        editText.removeTextChangedListener(this);

        // Clear the committed value if it is this field.
        commitValue(false);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // On done, the model is reloaded and this field gives up its editing claim.
            if (model != null) {
                ((InputFieldWidget) model).reload();
                commitValue(false);
            }
        }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (model != null) {
            // displayProperties is read whenever a model is set. The background bounds are reset
            // to the frame, so the border follows size changes.
            Rect frame = displayProperties.frame;
            editText.layout(0, 0, frame.width(), frame.height());
            if (editText.getBackground() instanceof BorderDrawable) {
                ((BorderDrawable) editText.getBackground()).setBounds(0, 0, frame.width(), frame.height());
            }
        } else {
            editText.layout(0, 0, 0, 0);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        com.braririx.iviewercore.element.InputFieldWidget model = (com.braririx.iviewercore.element.InputFieldWidget) this.model;
        if (model == null) {
            return;
        }
        // Only user edits claim the editing field; every change, whether typed or set by code, is
        // copied into the model.
        if (!suppressTextEvents) {
            commitValue(true);
        }
        model.updateValue(s.toString());
    }

    @Override
    public void setTheme(com.braririx.iviewercore.element.ElementStyle theme) {
        super.setTheme(theme);
        // editText is null until the constructor assigns it, so a call before then only updates
        // the base theme.
        if (editText == null || model == null) {
            return;
        }
        if (theme != null) {
            applyTheme(theme);
        } else {
            // Without a theme, the editor gets no padding and an all-zero BorderDrawable, which
            // draws nothing, sized to the unscaled model frame.
            editText.setPadding(0, 0, 0, 0);
            Rect frame = model.getFrame();
            Drawable bg = new BorderDrawable(0, 0, 0);
            bg.setBounds(0, 0, frame.width(), frame.height());
            editText.setBackgroundDrawable(bg);
        }
    }

    private void applyTheme(com.braririx.iviewercore.element.ElementStyle theme) {
        int backgroundColor = theme.getBackgroundColor();
        int textColor = theme.getColor();

        // The border width becomes padding on all four sides, so text starts inside the stroke
        // that BorderDrawable draws.
        String borderWidthString = theme.getStyleProperty("border-width");
        int borderWidth = TextParsers.parseDimension(borderWidthString);
        editText.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);

        editText.setGravity(theme.getGravity());
        editText.setTypeface(theme.getTypeface());
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.getFontSize());
        editText.setTextColor(textColor);
        editText.setCompoundDrawables(null, null, null, null);

        // The background is sized to the model frame after the page scales it.
        Rect frame = model.getPage().scaleRect(model.getFrame());
        Drawable bg = new BorderDrawable(backgroundColor, borderWidth, theme.getBorderColor());
        bg.setBounds(0, 0, frame.width(), frame.height());
        editText.setBackgroundDrawable(bg);

        if (!((InputFieldWidget) model).getHint().isEmpty()) {
            // Hint text uses the text color at half its alpha, rounded down: alpha 255 gives 127.
            editText.setHintTextColor(Color.argb(Color.alpha(textColor) / 2, Color.red(textColor), Color.green(textColor), Color.blue(textColor)));
        }

        com.braririx.iviewercore.util.TextShadow shadow = theme.getTextShadow();
        // A shadow is applied only when its color is non-zero; otherwise any earlier shadow is
        // cleared.
        if (shadow != null && shadow.color != 0) {
            editText.setShadowLayer(shadow.radius, shadow.dx, shadow.dy, shadow.color);
        } else {
            editText.setShadowLayer(0f, 0f, 0f, 0);
        }
    }

    @Override
    protected void handlePropertyChange(PropertyChangeEvent event) {
        if (model == null) {
            return;
        }

        GuiViewer page = model.getPage();
        if (page == null) {
            return;
        }

        // Only value changes are handled here; all other properties go to the base class. Without
        // a display controller the orientation is unknown, so nothing is refreshed.
        if (event.getPropertyName().equals("value")) {
            PageFlipController displayController = getDisplayController();
            if (displayController == null) {
                return;
            }

            // Refresh unless this field is the one being edited
            if (editText != null && page.getEditingField(displayController.isPortrait()) != model) {
                refreshText();
            }
        } else {
            super.handlePropertyChange(event);
        }
    }

    /**
     * Sets or clears the committed value of this input field.
     * 
     * @param temporary
     *            If true, sets current model as committed value. Otherwise,
     *            clears committed value if it was set to current model.
     */
    private void commitValue(boolean temporary) {
        if (model == null) {
            return;
        }

        GuiViewer page = model.getPage();
        if (page == null) {
            return;
        }

        PageFlipController displayController = getDisplayController();
        if (displayController == null) {
            return;
        }

        // The editing field is tracked separately for portrait and landscape.
        boolean portrait = displayController.isPortrait();

        if (temporary) {
            page.setEditingField((InputFieldWidget) model, portrait);
        } else if (page.getEditingField(portrait) == model) {
            // The claim is cleared only when this model holds it, so another field's claim stays
            // intact.
            page.setEditingField(null, portrait);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Do nothing
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
    }
}
