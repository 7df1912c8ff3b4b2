/*
 * Static helpers set shortcut, icon tint, content description, tooltip and action provider on a
 * MenuItem through one call whatever the platform level. Items implementing SupportMenuItem get
 * the call directly, and any other item goes through IMPL, so below API 26 those calls silently do
 * nothing. setActionProvider has no IMPL path at all, and the two deprecated helpers bypass both
 * paths and call setActionView on the item.
 */
package android.support.v4.view;

import android.content.res.ColorStateList;
import android.support.v4.internal.view.SupportMenuItem;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;

import com.mivorio.dev689882.app737204.R;

/**
 * Each setter goes to the item itself when it is a SupportMenuItem. Otherwise it goes to
 * the delegate chosen once in the static block.
 */
public final class MenuItemCompat {
  /**
   * Package-private and not final, so the static block sets it when the class loads and other code
   * in this package can reassign it; each plain-item branch of the five delegating setters reads
   * it at call time.
   */
  static MenuItemCompatImpl IMPL;
  
  // MenuItem itself offers these setters from API 26 on; older versions ignore them.
  static {
    if (Build.VERSION.SDK_INT >= 26) {
      IMPL = new MenuItemCompatApi26Impl();
    } else {
      // Every method in MenuItemCompatBaseImpl is empty, so on these versions calls for plain items have no effect.
      IMPL = new MenuItemCompatBaseImpl();
    }
  }
  
  @Deprecated
  public static MenuItem clearActionView(MenuItem item) {
    // Passing null to setActionView removes any action view; the result is whatever the item's
    // setActionView returns.
    return item.setActionView(null);
  }
  
  public static MenuItem setActionProvider(MenuItem item, ActionProvider provider) {
    if (item instanceof SupportMenuItem) {
      // The reference returned by setSupportActionProvider replaces item, so the caller gets that
      // value back; in the else branch the original item is returned unchanged.
      item = ((SupportMenuItem)item).setSupportActionProvider(provider);
    } else {
      // Unlike the other setters there is no IMPL fallback here, so a plain MenuItem never
      // receives the provider.
      Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; ignoring");
    } 
    return item;
  }
  
  public static void setNumericShortcut(MenuItem item, char shortcut, int modifiers) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem)item).setNumericShortcut(shortcut, modifiers);
    } else {
      IMPL.setNumericShortcut(item, shortcut, modifiers);
    } 
  }
  
  public static void setIconTintList(MenuItem item, ColorStateList tint) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem)item).setIconTintList(tint);
    } else {
      IMPL.setIconTintList(item, tint);
    } 
  }
  
  public static void setIconTintMode(MenuItem item, PorterDuff.Mode mode) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem)item).setIconTintMode(mode);
    } else {
      IMPL.setIconTintMode(item, mode);
    } 
  }
  
  public static void setContentDescription(MenuItem item, CharSequence text) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem)item).setContentDescription(text);
    } else {
      IMPL.setContentDescription(item, text);
    } 
  }
  
  @Deprecated
  public static MenuItem setProgressActionView(MenuItem item) {
    // Uses a progress layout from this app's own resources as the action view.
    return item.setActionView(R.layout.actionbar_indeterminate_progress);
  }
  
  public static void setAlphabeticShortcut(MenuItem item, char shortcut, int modifiers) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem)item).setAlphabeticShortcut(shortcut, modifiers);
    } else {
      IMPL.setAlphabeticShortcut(item, shortcut, modifiers);
    } 
  }
  
  public static void setTooltipText(MenuItem item, CharSequence text) {
    if (item instanceof SupportMenuItem) {
      ((SupportMenuItem)item).setTooltipText(text);
    } else {
      IMPL.setTooltipText(item, text);
    } 
  }
  
  /**
   * One method per delegating setter, each taking the target item as its first argument so
   * implementations hold no state.
   */
  interface MenuItemCompatImpl {
    void setAlphabeticShortcut(MenuItem item, char shortcut, int modifiers);
    
    void setIconTintList(MenuItem item, ColorStateList tint);
    
    void setIconTintMode(MenuItem item, PorterDuff.Mode mode);
    
    void setContentDescription(MenuItem item, CharSequence text);
    
    void setNumericShortcut(MenuItem item, char shortcut, int modifiers);
    
    void setTooltipText(MenuItem item, CharSequence text);
  }
  
  static class MenuItemCompatBaseImpl implements MenuItemCompatImpl {
    @Override
    public void setAlphabeticShortcut(MenuItem item, char shortcut, int modifiers) {}
    
    @Override
    public void setIconTintList(MenuItem item, ColorStateList tint) {}
    
    @Override
    public void setIconTintMode(MenuItem item, PorterDuff.Mode mode) {}
    
    @Override
    public void setContentDescription(MenuItem item, CharSequence text) {}
    
    @Override
    public void setNumericShortcut(MenuItem item, char shortcut, int modifiers) {}
    
    @Override
    public void setTooltipText(MenuItem item, CharSequence text) {}
  }
  
  /**
   * Overrides every method of MenuItemCompatBaseImpl, forwarding each to the MenuItem setter of the same name.
   */
  static final class MenuItemCompatApi26Impl extends MenuItemCompatBaseImpl {
    @Override
    public final void setAlphabeticShortcut(MenuItem item, char shortcut, int modifiers) {
      // Uses the two-argument overload, so the modifier keys given by the caller reach the
      // platform item instead of being dropped as in the base class.
      item.setAlphabeticShortcut(shortcut, modifiers);
    }
    
    @Override
    public final void setIconTintList(MenuItem item, ColorStateList tint) {
      item.setIconTintList(tint);
    }
    
    @Override
    public final void setIconTintMode(MenuItem item, PorterDuff.Mode mode) {
      item.setIconTintMode(mode);
    }
    
    @Override
    public final void setContentDescription(MenuItem item, CharSequence text) {
      item.setContentDescription(text);
    }
    
    @Override
    public final void setNumericShortcut(MenuItem item, char shortcut, int modifiers) {
      item.setNumericShortcut(shortcut, modifiers);
    }
    
    @Override
    public final void setTooltipText(MenuItem item, CharSequence text) {
      item.setTooltipText(text);
    }
  }
}
