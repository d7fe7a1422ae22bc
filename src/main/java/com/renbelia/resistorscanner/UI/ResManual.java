/*
 * Lets the user set resistor band colours by hand: six ring buttons show the current bands, one
 * ring is selected, and ten colour buttons offer the colours allowed for that ring. A click on a
 * ring moves the selection, and a click on a colour writes it into bands and reports it to
 * MainActivity.onManualBandChanged. After either, onClick rebuilds the palette and repaints colour
 * buttons, ring buttons and the selection marker. setBands loads bands from outside, setBandCount
 * switches palettes, and setMainActivity must be called before the first colour click.
 */
package com.renbelia.resistorscanner.UI;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.MainActivity;
import com.renbelia.resistorscanner.Scanner.eColors;

public class ResManual extends RelativeLayout implements View.OnClickListener
{
    /**
     * Colour of each of the six rings; OTHER marks a ring whose button is hidden.
     */
    private eColors [] bands;
    private MainActivity mainActivity;
    /**
     * Ten palette buttons; button i shows colorOptions[i].
     */
    private Button[] colorButtons;
    /**
     * Palette for the selected ring, rebuilt by updateColorOptions; slot 10 is always OTHER and
     * has no entry in colorButtons.
     */
    private eColors[] colorOptions;
    private Button [] ringButtons;
    /**
     * Selected ring, 1-based from 1 to 6, so rings, bands and markers are indexed with
     * ringIndex-1.
     */
    private int ringIndex = 1;
    /**
     * One marker per ring; only the selected ring's marker is visible.
     */
    private Button [] selectionButtons;
    /**
     * Only the value 4 is tested; any other count picks the second palette for rings 3 and 5.
     */
    private int bandCount = 4;

    /**
     * Maps a band colour to an opaque RGB int for button backgrounds; OTHER and any unlisted
     * constant fall to 0, which as a colour int is fully transparent. A null colour throws
     * NullPointerException at the switch.
     */
    private static int colorToRgb(eColors col)
    {
        switch (col)
        {
            case GOLD:
                return Color.rgb(204, 204, 0);
            case SILVER:
                return Color.rgb(210, 210, 210);
            case BLACK:
                return Color.rgb(0, 0, 0);
            case WHITE:
                return Color.rgb(255, 255, 255);
            case GREEN:
                return Color.rgb(0, 230, 0);
            case BLUE:
                return Color.rgb(0, 0, 255);
            case PURPLE:
                return Color.rgb(151, 51, 255);
            case YELLOW:
                return Color.rgb(255, 255, 0);
            case ORANGE:
                return Color.rgb(255, 128, 0);
            case RED:
                return Color.rgb(255, 0, 0);
            case BROWN:
                return Color.rgb(100, 50, 0);
            case GREY:
                return Color.rgb(128, 128, 128);
            default:
                return 0;
        }
    }

    /**
     * Inflates the layout into this view, binds and wires the buttons, and starts with rings 1 to
     * 3 and 5 coloured and rings 4 and 6 hidden as OTHER.
     */
    private void initViews() {
        inflate(getContext(), R.layout.fragment_manual, this);

        // Sized for ten palette buttons and six rings; colorOptions has one extra slot at index
        // 10.
        colorButtons = new Button[10];
        ringButtons = new Button[6];
        selectionButtons = new Button[6];
        colorOptions = new eColors[11];
        bands = new eColors[6];

        colorButtons[0] = findViewById(R.id.imageButtonCol1);
        colorButtons[1] = findViewById(R.id.imageButtonCol2);
        colorButtons[2] = findViewById(R.id.imageButtonCol3);
        colorButtons[3] = findViewById(R.id.imageButtonCol4);
        colorButtons[4] = findViewById(R.id.imageButtonCol5);
        colorButtons[5] = findViewById(R.id.imageButtonCol6);
        colorButtons[6] = findViewById(R.id.imageButtonCol7);
        colorButtons[7] = findViewById(R.id.imageButtonCol8);
        colorButtons[8] = findViewById(R.id.imageButtonCol9);
        colorButtons[9] = findViewById(R.id.imageButtonCol10);
        colorButtons[0].setOnClickListener(this);
        colorButtons[1].setOnClickListener(this);
        colorButtons[2].setOnClickListener(this);
        colorButtons[3].setOnClickListener(this);
        colorButtons[4].setOnClickListener(this);
        colorButtons[5].setOnClickListener(this);
        colorButtons[6].setOnClickListener(this);
        colorButtons[7].setOnClickListener(this);
        colorButtons[8].setOnClickListener(this);
        colorButtons[9].setOnClickListener(this);

        selectionButtons[0] = findViewById(R.id.but1SelBut);
        selectionButtons[1] = findViewById(R.id.but2SelBut);
        selectionButtons[2] = findViewById(R.id.but3SelBut);
        selectionButtons[3] = findViewById(R.id.but4SelBut);
        selectionButtons[4] = findViewById(R.id.but5SelBut);
        selectionButtons[5] = findViewById(R.id.but6SelBut);

        ringButtons[0]= findViewById(R.id.imageViewRing1);
        ringButtons[1]= findViewById(R.id.imageViewRing2);
        ringButtons[2]= findViewById(R.id.imageViewRing3);
        ringButtons[3]= findViewById(R.id.imageViewRing4);
        ringButtons[4]= findViewById(R.id.imageViewRing5);
        ringButtons[5]= findViewById(R.id.imageViewRing6);

        ringButtons[0].setOnClickListener(this);
        ringButtons[1].setOnClickListener(this);
        ringButtons[2].setOnClickListener(this);
        ringButtons[3].setOnClickListener(this);
        ringButtons[4].setOnClickListener(this);
        ringButtons[5].setOnClickListener(this);

        bands[0] = eColors.BROWN;
        bands[1] = eColors.BLACK;
        bands[2] = eColors.RED;
        bands[3] = eColors.OTHER;
        bands[4] = eColors.GOLD;
        bands[5] = eColors.OTHER;

        // updateColorOptions must run before updateColorButtons: until then colorOptions holds
        // nulls, and colorToRgb(null) would throw in its switch.
        updateBandButtons();
        updateColorOptions();
        updateColorButtons();
        updateBandButtons();
        updateSelectionButtons();
        updateBandButtons();

    }

    /**
     * Copies palette slot bandIndex into ring index, repaints the rings, and reports the change
     * with the constant's getValue(); mainActivity must already be set or this throws
     * NullPointerException.
     */
    private void setBandColor( int index, int bandIndex)
    {
        bands[index] = colorOptions[bandIndex];
        updateBandButtons();

        mainActivity.onManualBandChanged(index, bands[index].getValue());



    }


    /**
     * Shows only the marker at ringIndex-1 and paints it in that ring's colour; for an OTHER ring
     * colorToRgb gives 0, so the marker is transparent. Visibility is changed only when it
     * differs.
     */
    private void updateSelectionButtons()
    {
        for (int i=0;i<6;i++)
        {
            if (i+1 == ringIndex)
            {
                if (selectionButtons[i].getVisibility() != VISIBLE)
                    selectionButtons[i].setVisibility(VISIBLE);

                selectionButtons[i].setBackgroundColor(colorToRgb(bands[i]));
            }
            else
            {
                if (selectionButtons[i].getVisibility() != INVISIBLE)
                    selectionButtons[i].setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Shows each ring in its colour; an OTHER ring gets the default button background and GONE, so
     * it takes no space. Null entries are left as they are.
     */
    private void updateBandButtons()
    {
        for (int i=0;i<6;i++)
        {
            if (bands[i]!= null)
            {
                if (bands[i] == eColors.OTHER)
                {
                    ringButtons[i].setBackgroundResource(android.R.drawable.btn_default);
                    ringButtons[i].setVisibility(GONE);
                }
                else
                {
                    ringButtons[i].setBackgroundColor(colorToRgb(bands[i]));
                    ringButtons[i].setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * Refills colorOptions for the selected ring, and every OTHER slot hides its button. Example:
     * with ringIndex 1, slot 0 is OTHER, so button 1 is hidden and BLACK is not offered; with
     * ringIndex 2 the same slot is BLACK.
     */
    private void updateColorOptions()
    {
        colorOptions[10] = eColors.OTHER;
        switch (ringIndex)
        {
            case 1:
                colorOptions[0] = eColors.OTHER;
                colorOptions[1] = eColors.BROWN;
                colorOptions[2] = eColors.RED;
                colorOptions[3] = eColors.ORANGE;
                colorOptions[4] = eColors.YELLOW;
                colorOptions[5] = eColors.GREEN;
                colorOptions[6] = eColors.BLUE;
                colorOptions[7] = eColors.PURPLE;
                colorOptions[8] = eColors.GREY;
                colorOptions[9] = eColors.WHITE;
                break;
            case 2:
                colorOptions[0] = eColors.BLACK;
                colorOptions[1] = eColors.BROWN;
                colorOptions[2] = eColors.RED;
                colorOptions[3] = eColors.ORANGE;
                colorOptions[4] = eColors.YELLOW;
                colorOptions[5] = eColors.GREEN;
                colorOptions[6] = eColors.BLUE;
                colorOptions[7] = eColors.PURPLE;
                colorOptions[8] = eColors.GREY;
                colorOptions[9] = eColors.WHITE;
                break;
            case 3:
                // With four bands, ring 3 offers SILVER and GOLD in slots 8 and 9 in place of GREY
                // and WHITE.
                if (bandCount == 4) {
                    colorOptions[0] = eColors.BLACK;
                    colorOptions[1] = eColors.BROWN;
                    colorOptions[2] = eColors.RED;
                    colorOptions[3] = eColors.ORANGE;
                    colorOptions[4] = eColors.YELLOW;
                    colorOptions[5] = eColors.GREEN;
                    colorOptions[6] = eColors.BLUE;
                    colorOptions[7] = eColors.PURPLE;
                    colorOptions[8] = eColors.SILVER;
                    colorOptions[9] = eColors.GOLD;
                }
                else
                {
                    colorOptions[0] = eColors.BLACK;
                    colorOptions[1] = eColors.BROWN;
                    colorOptions[2] = eColors.RED;
                    colorOptions[3] = eColors.ORANGE;
                    colorOptions[4] = eColors.YELLOW;
                    colorOptions[5] = eColors.GREEN;
                    colorOptions[6] = eColors.BLUE;
                    colorOptions[7] = eColors.PURPLE;
                    colorOptions[8] = eColors.GREY;
                    colorOptions[9] = eColors.WHITE;
                }
                break;
            case 4:
                colorOptions[0] = eColors.SILVER;
                colorOptions[1] = eColors.GOLD;
                colorOptions[2] = eColors.BLACK;
                colorOptions[3] = eColors.BROWN;
                colorOptions[4] = eColors.RED;
                colorOptions[5] = eColors.ORANGE;
                colorOptions[6] = eColors.YELLOW;
                colorOptions[7] = eColors.GREEN;
                colorOptions[8] = eColors.BLUE;
                colorOptions[9] = eColors.PURPLE;
                break;
            case 5:
                // With four bands, ring 5 offers only four colours; slots 4 to 9 are OTHER and
                // their buttons are hidden.
                if (bandCount == 4)
                {
                    colorOptions[0] = eColors.BROWN;
                    colorOptions[1] = eColors.RED;
                    colorOptions[2] = eColors.GOLD;
                    colorOptions[3] = eColors.SILVER;
                    colorOptions[4] = eColors.OTHER;
                    colorOptions[5] = eColors.OTHER;
                    colorOptions[6] = eColors.OTHER;
                    colorOptions[7] = eColors.OTHER;
                    colorOptions[8] = eColors.OTHER;
                    colorOptions[9] = eColors.OTHER;

                }
                else
                {
                    colorOptions[0] = eColors.GREY;
                    colorOptions[1] = eColors.PURPLE;
                    colorOptions[2] = eColors.BLUE;
                    colorOptions[3] = eColors.GREEN;
                    colorOptions[4] = eColors.BROWN;
                    colorOptions[5] = eColors.RED;
                    colorOptions[6] = eColors.GOLD;
                    colorOptions[7] = eColors.SILVER;
                    colorOptions[8] = eColors.OTHER;
                    colorOptions[9] = eColors.OTHER;
                }
                break;
            // Ring 6 offers seven colours; the last three slots are hidden.
            case 6:
                colorOptions[0] = eColors.BROWN;
                colorOptions[1] = eColors.RED;
                colorOptions[2] = eColors.ORANGE;
                colorOptions[3] = eColors.YELLOW;
                colorOptions[4] = eColors.BLUE;
                colorOptions[5] = eColors.PURPLE;
                colorOptions[6] = eColors.WHITE;
                colorOptions[7] = eColors.OTHER;
                colorOptions[8] = eColors.OTHER;
                colorOptions[9] = eColors.OTHER;
                break;
        }

    }

    /**
     * Paints button i with colorOptions[i] and hides OTHER slots with INVISIBLE rather than GONE,
     * so the other buttons keep their places. A hidden button keeps its old background until its
     * slot holds a colour again.
     */
    private void updateColorButtons()
    {
        for (int i=0;i<10;i++)
        {
            boolean visible = true;
            if (colorOptions[i] == eColors.OTHER)
                visible = false;
            else
                colorButtons[i].setBackgroundColor(colorToRgb(colorOptions[i]));


            if (!visible)
            {
                colorButtons[i].setVisibility(INVISIBLE);

            }
            else
            {
                if (colorButtons[i].getVisibility() != VISIBLE)
                    colorButtons[i].setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Each of the three constructors runs initViews, so the view is built the same way whether it
     * is made in code or inflated from XML.
     */
    public ResManual(Context context)
    {
        super(context);
        initViews();
    }

    public ResManual(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initViews();
    }

    public ResManual(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Only stores the count; the palettes for rings 3 and 5 change at the next onClick, since
     * updateColorOptions runs only there and in initViews.
     */
    public final void setBandCount( int count )
    {
        bandCount = count;
    }

    public final void setMainActivity(MainActivity activity)
    {
        this.mainActivity = activity;
    }

    /**
     * Resets every ring to OTHER, then sets ring i to eColors.values()[data[i]]. Copying stops at
     * the first negative value or after six entries, so {3, 0, -1, 5} sets rings 1 and 2 only. A
     * value not below the number of constants throws ArrayIndexOutOfBoundsException. The palette
     * is not rebuilt here.
     */
    public final void setBands(int[] data)
    {
        for (int i=0;i<bands.length;i++)
            bands[i] = eColors.OTHER;

        for (int i=0;i<data.length;i++)
        {
            if (i> bands.length-1 || data[i] < 0)
                break;
            bands[i] = eColors.values()[data[i]];
        }

        updateBandButtons();
        updateSelectionButtons();

    }

    /**
     * Colour buttons write palette slots 0 to 9 into the selected ring, imageButtonCol11 writes
     * slot 10 (OTHER), and ring buttons only move the selection. Every click, including ids not
     * listed, then rebuilds the palette before repainting the colour buttons, because
     * updateColorButtons reads colorOptions.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.imageButtonCol11:
                setBandColor( ringIndex-1,10);
                break;
            case R.id.imageButtonCol1:
                setBandColor( ringIndex-1,0);
                break;
            case R.id.imageButtonCol2:
                setBandColor( ringIndex-1,1);
                break;
            case R.id.imageButtonCol3:
                setBandColor( ringIndex-1,2);
                break;
            case R.id.imageButtonCol4:
                setBandColor( ringIndex-1,3);
                break;
            case R.id.imageButtonCol5:
                setBandColor( ringIndex-1,4);
                break;
            case R.id.imageButtonCol6:
                setBandColor( ringIndex-1,5);
                break;
            case R.id.imageButtonCol7:
                setBandColor( ringIndex-1,6);
                break;
            case R.id.imageButtonCol8:
                setBandColor( ringIndex-1,7);
                break;
            case R.id.imageButtonCol9:
                setBandColor( ringIndex-1,8);
                break;
            case R.id.imageButtonCol10:
                setBandColor( ringIndex-1,9);
                break;
            case R.id.imageViewRing1:
                ringIndex = 1;
                break;
            case R.id.imageViewRing2:
                ringIndex = 2;
                break;
            case R.id.imageViewRing3:
                ringIndex = 3;
                break;
            case R.id.imageViewRing4:
                ringIndex = 4;
                break;
            case R.id.imageViewRing5:
                ringIndex = 5;
                break;
            case R.id.imageViewRing6:
                ringIndex = 6;
                break;
        }
        updateColorOptions();
        updateColorButtons();
        updateBandButtons();
        updateSelectionButtons();

    }
}
