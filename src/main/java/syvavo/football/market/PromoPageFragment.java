/*
 * Base class for the promo pager pages: each subclass supplies a layout and binds its handlers in
 * onBindView. onCreateView inflates and binds once, and invalidate rebinds the live view on the UI
 * thread. The static factory turns a Type into a new page through getClassForType and reflection.
 */
package syvavo.football.market;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class PromoPageFragment extends Fragment {

	public enum Type {
        None,
        UnlockAll,
        ClockAppWidget,
        SocialAppWidget,
        Keyboard,
        SoundsAppWidgetAndNotifications,
        Sounds
    }
    public static final String ARG_TYPE = "promopagefragment_type";
	
	protected Type type = Type.None;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false, so the container only supplies layout params and the fragment
		// manager attaches the returned view.
		ViewGroup rootView = (ViewGroup) inflater.inflate(getLayoutResID(),
				container, false);
		onBindView(rootView);
		return rootView;
	}
	
	public void invalidate() {
	    // The host must be a PromoActivity; a detached fragment gets null here and the refresh is
	    // skipped.
	    final PromoActivity promoActivity = (PromoActivity) getActivity();
	    if (promoActivity != null) {
	        promoActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // getView is null before onCreateView runs or after the view is destroyed, and
                    // rebinding is then skipped.
                    View view = getView();
                    if (view != null) {
                        onBindView(view);
                    }
                }
            });
	    }
	}
	
	protected void onBindView(View rootView) {
		
	}
	
	public static PromoPageFragment createPromoPageFragment(PromoActivity activity, Type type) {
		Class<? extends PromoPageFragment> clazz = getClassForType(type);
		PromoPageFragment	fragment = null;
		
		try {
			// Reflection needs a public no-argument constructor; any exception leaves fragment
			// null, so callers must handle a null result.
			fragment = clazz.newInstance();
		}catch(Exception e) {}
			
		
		return fragment;
	}
	
	public static Class<? extends PromoPageFragment> getClassForType(Type type) {
	    Class<? extends PromoPageFragment> clazz;
	    switch (type) {
        case ClockAppWidget:
            clazz = PromoClockAppWidgetPageFragment.class;
            break;
        case SocialAppWidget:
            clazz = PromoSocialAppWidgetPageFragment.class;
            break;
        case Keyboard:
            clazz = PromoKeyboardPageFragment.class;
            break;
        case SoundsAppWidgetAndNotifications:
            clazz = PromoNotificationsPageFragment.class;
            break;
        case Sounds:
            clazz = PromoSoundsPageFragment.class;
            break;
        case UnlockAll:
        // None falls through to default, so it also yields the unlock-all page.
        default:
            clazz = PromoUnlockAllPageFragment.class;
            break;
	    }
	    return clazz;
	}
	
	protected abstract int getLayoutResID();
	
}
