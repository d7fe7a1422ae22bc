/*
 * Floating label that shows a resistance value and a list of ring names next to a point on screen.
 * setRingsText fills or hides the ring text, setResistanceText shows the value, and setPosition
 * moves the whole label through its layout margins or hides it. A static flag, shared by every
 * instance, decides whether ring names may be shown at all.
 */
package com.renbelia.resistorscanner.UI;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mhdev.resistorscanner.R;

public final class ResInfoView extends RelativeLayout
{
    private static boolean ringsVisible = true;

    private TextView ringsText;
    private TextView resistanceText;

    public static void setRingsVisible(boolean visible)
    {
        ringsVisible = visible;
    }


    public ResInfoView(Context context)
    {
        super(context);
        inflate(getContext(), R.layout.fragment_res_info, this);

        ringsText = findViewById(R.id.ringsTextView);
        resistanceText = findViewById(R.id.resValTextView);
    }

    /**
     * Moves the label up and left of (x, y) by the ring text's width and the value's height,
     * clamped at 0; e.g. x 100 with width 40 gives margin 60, and y 30 with height 50 gives 0. A
     * negative coordinate hides the view instead. The parent must give this view
     * RelativeLayout.LayoutParams, or the cast fails.
     */
    public final void setPosition(int x, int y )
    {
        if (x >= 0 && y >= 0)
        {
            x -=ringsText.getWidth();
            y -=resistanceText.getHeight();
            if (x < 0)
                x = 0;
            if (y < 0)
                y = 0;

            LayoutParams params = (LayoutParams) this.getLayoutParams();
            params.leftMargin = x;
            params.topMargin = y;
            this.setLayoutParams(params);
        }
        else
            setVisibility(INVISIBLE);

    }

    public final void setResistanceText(String text)
    {
        resistanceText.setText(text);
        resistanceText.setVisibility(VISIBLE);
    }

    /**
     * A null array hides both texts; otherwise non-null entries are joined by newlines, so
     * {"brown", null, "red"} shows two lines, and if nothing was joined the ring text is hidden.
     */
    public final void setRingsText( String[] rings)
    {
        if (rings == null)
        {
            ringsText.setVisibility(INVISIBLE);
            resistanceText.setVisibility(INVISIBLE);
            return;
        }

        if (ringsVisible)
            ringsText.setVisibility(VISIBLE);
        else
            ringsText.setVisibility(INVISIBLE);

        String resultText = "";
        for(int i=0;i<rings.length;i++)
        {
            if (resultText != "" && rings[i] != null)
            {
                resultText += "\n";
            }
            if (rings[i] != null)
                resultText += rings[i];
        }
        if (resultText == "")
            ringsText.setVisibility(INVISIBLE);
        else
            ringsText.setText(resultText);

    }

}
