/*
 * Creates PhoneBottomSpace instances from a Context and reads the size_0dp dimension into
 * spaceSize; getDimensionPixelSize rounds it to whole pixels. rebind reads the value again from
 * the new context's resources.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.content.Context;

import pl.prilatro.obvolor.portal.R;

public final class PhoneBottomSpace_
        extends PhoneBottomSpace
{
    private Context context_;

    private PhoneBottomSpace_(Context context)
    {
        context_ = context;
        init_();
    }

    public static PhoneBottomSpace_ getInstance_(Context context)
    {
        return new PhoneBottomSpace_(context);
    }

    private void init_()
    {
        spaceSize = context_.getResources().getDimensionPixelSize(R.dimen.size_0dp);
    }

    public void rebind(Context context)
    {
        context_ = context;
        init_();
    }
}
