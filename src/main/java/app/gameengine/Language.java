/*
 * Lists the supported languages, each with an unchecked and a checked flag drawable and one or
 * more language codes. fromCode maps a code string back to its constant, and createFlagSelector
 * turns a constant's two flags into a checkable drawable scaled to a given size.
 */
package app.gameengine;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.calnedor.funforkids.DisplayUtils;
import com.calnedor.funforkids.R;

public enum Language
{
    en(R.drawable.flag_0_eng,R.drawable.flag_1_eng,"en"),
    fr(R.drawable.flag_0_fre,R.drawable.flag_1_fre,"fr"),
    de(R.drawable.flag_0_ger,R.drawable.flag_1_ger,"de"),
    sv(R.drawable.flag_0_swe,R.drawable.flag_1_swe,"sv"),
    nl(R.drawable.flag_0_dut,R.drawable.flag_1_dut,"nl"),
    ru(R.drawable.flag_0_rus,R.drawable.flag_1_rus,"ru"),
    it(R.drawable.flag_0_ita,R.drawable.flag_1_ita,"it"),
    da(R.drawable.flag_0_dan,R.drawable.flag_1_dan,"da"),
    nb_nn(R.drawable.flag_0_nor,R.drawable.flag_1_nor,"nb","nn")
    ;
    public final int uncheckedFlagRes;
    public final int checkedFlagRes;
    public final String code;
    public final String[] codes;

    Language(int uncheckedFlagRes, int checkedFlagRes,String ... codes)
    {
        this.uncheckedFlagRes = uncheckedFlagRes;
        this.checkedFlagRes=checkedFlagRes;
        this.codes=codes;
        // The first code is the primary one; every constant passes at least one, so codes[0]
        // exists.
        code=codes[0];
    }
    /**
     * StateListDrawable uses the first matching state in the order added: checked shows the
     * checked flag, while explicitly unchecked and any other state fall back to the unchecked
     * flag.
     */
    public static StateListDrawable createFlagSelector(Resources r, Language flag,int imgWidth,int imgHeight)
    {
        BitmapDrawable unchecked = DisplayUtils.loadScaledDrawable(r, imgWidth, imgHeight, flag.uncheckedFlagRes);
        BitmapDrawable checked = DisplayUtils.loadScaledDrawable(r,imgWidth, imgHeight, flag.checkedFlagRes);
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_checked}, checked);
        d.addState(new int[]{-android.R.attr.state_checked}, unchecked);
        d.addState(StateSet.WILD_CARD, unchecked);
        return d;
    }

    /**
     * Exact, case-sensitive match against every code of every constant. "nn" gives nb_nn, while
     * null, "EN" or an unknown code falls back to en.
     */
    public static Language fromCode(String s)
    {
        if(s!=null)
        {
            for(Language lang : values())
            {
                for(String c : lang.codes)
                {
                    if(c.equals(s))
                    {
                        return lang;
                    }
                }
            }
        }
        return en;
    }
}
