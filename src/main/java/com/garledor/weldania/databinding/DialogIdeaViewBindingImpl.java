/*
 * Concrete binding for dialog_idea_view that finds the layout's views once and copies
 * TranslateBean strings into five TextViews. The public constructor has mapBindings scan the root
 * into a 41-slot array: slot 0 is the root RelativeLayout, slots 1 to 5 are the bound TextViews,
 * and slots 6 to 40 are the views listed in sViewsWithIds. Bits in mDirtyFlags record what
 * changed. setTranslateBean and invalidateAll set a bit and request a rebind, and executeBindings
 * later takes and clears the bits and writes the texts.
 */
package com.garledor.weldania.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.garledor.weldania.R;

public class DialogIdeaViewBindingImpl extends DialogIdeaViewBinding {

  /**
   * No included layouts are used, so mapBindings receives null for them.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;
  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Maps each view id to its slot in the bindings array; a slot must match the index the
    // constructor casts, e.g. R.id.seekBar goes to slot 12, which becomes the seekBar field.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.actionBar, 6);
    sViewsWithIds.put(R.id.imageButtonBack, 7);
    sViewsWithIds.put(R.id.imageButtonMore, 8);
    sViewsWithIds.put(R.id.linearLayout_bottom, 9);
    sViewsWithIds.put(R.id.constraintLayoutValueChange, 10);
    sViewsWithIds.put(R.id.textViewToolTitle, 11);
    sViewsWithIds.put(R.id.seekBar, 12);
    sViewsWithIds.put(R.id.viewLine, 13);
    sViewsWithIds.put(R.id.imageButtonColor, 14);
    sViewsWithIds.put(R.id.imageButtonMeasure, 15);
    sViewsWithIds.put(R.id.imageButtonMatch, 16);
    sViewsWithIds.put(R.id.linearLayoutImagTool, 17);
    sViewsWithIds.put(R.id.toolSelectorMagic, 18);
    sViewsWithIds.put(R.id.toolSelectorPen, 19);
    sViewsWithIds.put(R.id.toolSelectorClear, 20);
    sViewsWithIds.put(R.id.linearLayoutLayerPosition, 21);
    sViewsWithIds.put(R.id.switchLayerPosition, 22);
    sViewsWithIds.put(R.id.tabLayout, 23);
    sViewsWithIds.put(R.id.layerSelectorOne, 24);
    sViewsWithIds.put(R.id.layerSelectorSecond, 25);
    sViewsWithIds.put(R.id.layerSelectorThird, 26);
    sViewsWithIds.put(R.id.layerSelectorForth, 27);
    sViewsWithIds.put(R.id.nestedScrollView, 28);
    sViewsWithIds.put(R.id.horizontalScrollView, 29);
    sViewsWithIds.put(R.id.constraintLayoutImgContent, 30);
    sViewsWithIds.put(R.id.imageViewContent, 31);
    sViewsWithIds.put(R.id.imageButtonLayerPoint1, 32);
    sViewsWithIds.put(R.id.imageButtonLayerPoint2, 33);
    sViewsWithIds.put(R.id.imageButtonLayerPoint3, 34);
    sViewsWithIds.put(R.id.imageButtonLayerPoint4, 35);
    sViewsWithIds.put(R.id.imageButtonSelectImage, 36);
    sViewsWithIds.put(R.id.ll_custom_menu, 37);
    sViewsWithIds.put(R.id.tv_menu_save, 38);
    sViewsWithIds.put(R.id.tv_menu_reset, 39);
    sViewsWithIds.put(R.id.tv_menu_cancel, 40);
  }
  // views
  @NonNull
  private final android.widget.RelativeLayout mboundView0;

  public DialogIdeaViewBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    // 41 is the slot count, covering slots 0 through 40.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 41, sIncludes, sViewsWithIds));
  }
  private DialogIdeaViewBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Registers 0 observable local fields and casts each slot to the parameter type in the
    // superclass order, e.g. slot 27 comes first among the LayerSelectors because
    // layerSelectorForth is first in that list.
    super(bindingComponent, root, 0
      , (androidx.constraintlayout.widget.ConstraintLayout) bindings[6]
      , (androidx.constraintlayout.widget.ConstraintLayout) bindings[30]
      , (androidx.constraintlayout.widget.ConstraintLayout) bindings[10]
      , (com.garledor.weldania.customview.HScrollView) bindings[29]
      , (android.widget.ImageButton) bindings[7]
      , (android.widget.ImageButton) bindings[14]
      , (android.widget.ImageButton) bindings[32]
      , (android.widget.ImageButton) bindings[33]
      , (android.widget.ImageButton) bindings[34]
      , (android.widget.ImageButton) bindings[35]
      , (android.widget.ImageButton) bindings[16]
      , (android.widget.ImageButton) bindings[15]
      , (android.widget.ImageButton) bindings[8]
      , (android.widget.ImageButton) bindings[36]
      , (android.widget.ImageView) bindings[31]
      , (com.garledor.weldania.customview.LayerSelector) bindings[27]
      , (com.garledor.weldania.customview.LayerSelector) bindings[24]
      , (com.garledor.weldania.customview.LayerSelector) bindings[25]
      , (com.garledor.weldania.customview.LayerSelector) bindings[26]
      , (android.widget.LinearLayout) bindings[9]
      , (android.widget.LinearLayout) bindings[17]
      , (android.widget.LinearLayout) bindings[21]
      , (android.widget.LinearLayout) bindings[37]
      , (com.garledor.weldania.customview.VNestedScrollView) bindings[28]
      , (android.widget.SeekBar) bindings[12]
      , (android.widget.Switch) bindings[22]
      , (com.google.android.material.tabs.TabLayout) bindings[23]
      , (android.widget.TextView) bindings[2]
      , (android.widget.TextView) bindings[5]
      , (android.widget.TextView) bindings[4]
      , (android.widget.TextView) bindings[1]
      , (android.widget.TextView) bindings[3]
      , (android.widget.TextView) bindings[11]
      , (com.garledor.weldania.customview.ToolSelector) bindings[20]
      , (com.garledor.weldania.customview.ToolSelector) bindings[18]
      , (com.garledor.weldania.customview.ToolSelector) bindings[19]
      , (android.widget.TextView) bindings[40]
      , (android.widget.TextView) bindings[39]
      , (android.widget.TextView) bindings[38]
      , (android.view.View) bindings[13]
      );
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    // Clearing the tags on the root and the five bound TextViews drops the markers mapBindings
    // used to find them.
    this.mboundView0.setTag(null);
    this.textViewColorFrom.setTag(null);
    this.textViewCurrentColor.setTag(null);
    this.textViewLayerPosition.setTag(null);
    this.textViewTitile.setTag(null);
    this.textViewTool.setTag(null);
    // Links the root view to this binding so the binding can later be found from the view.
    setRootTag(root);
    // Replaces the all-ones initial value of mDirtyFlags with the invalidate-all bit, so the first
    // pass writes every text.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // Bit 0x2 is the invalidate-all bit; it sits outside the flag mapping below and makes
        // executeBindings rerun every expression.
        mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any nonzero bit means a binding pass is still due.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Only variable id 1, the translateBean, is accepted; other ids return false and change
    // nothing, and a value of another type fails at the cast with ClassCastException.
    if (1 == variableId) {
      setTranslateBean((com.weldania.plugins.cm.data.TranslateBean) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setTranslateBean(@Nullable com.weldania.plugins.cm.data.TranslateBean TranslateBean) {
    this.mTranslateBean = TranslateBean;
    synchronized(this) {
      mDirtyFlags |= 0x1L;
    }
    // The field is stored before the bit is set, and notifyPropertyChanged(1) tells observers of
    // this binding that the bean property changed.
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No local fields are observed, since 0 were registered, so a field change never triggers a
    // rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Reading and zeroing the flags in one locked step means a bit set during this pass
      // schedules another pass instead of being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    com.weldania.plugins.cm.data.TranslateBean translateBean = mTranslateBean;
    java.lang.String translateBeanTitle = null;
    java.lang.String translateBeanCurrentColor = null;
    java.lang.String translateBeanTool = null;
    java.lang.String translateBeanFrom = null;
    java.lang.String translateBeanShowCursor = null;

    // Mask 0x3 covers both the bean bit and the invalidate-all bit: after setTranslateBean the
    // flags are 0x1, after invalidateAll they are 0x2, and either passes.
    if ((dirtyFlags & 0x3L) != 0) {



                // With a null bean all five strings stay null, and each TextView is then given
                // null text.
                if (translateBean != null) {
                    // read translateBean.title
                    translateBeanTitle = translateBean.getTitle();
                    // read translateBean.currentColor
                    translateBeanCurrentColor = translateBean.getCurrentColor();
                    // read translateBean.tool
                    translateBeanTool = translateBean.getTool();
                    // read translateBean.from
                    translateBeanFrom = translateBean.getFrom();
                    // read translateBean.showCursor
                    translateBeanShowCursor = translateBean.getShowCursor();
                }
    }
    // The same mask guards the writes, so texts are only set on a pass where the bean or a full
    // invalidation is pending.
    if ((dirtyFlags & 0x3L) != 0) {

        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewColorFrom, translateBeanFrom);
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewCurrentColor, translateBeanCurrentColor);
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewLayerPosition, translateBeanShowCursor);
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewTitile, translateBeanTitle);
        androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textViewTool, translateBeanTool);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): translateBean
    flag mapping end*/
}
