/*
 * Base for clickable text spans that draw in the c_ff337aff colour resource with an underline,
 * leaving onClick for subclasses to supply.
 */
package xyz.britetra.space.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.R;

public abstract class BlueUnderlineSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(BritetraSpaceApplication.getContext().getResources().getColor(R.color.c_ff337aff));
        ds.setUnderlineText(true);
    }

}
