/*
 * Keeps one recorded Selector per group tag and updates selection states on clicks.
 * onSelectorClick passes the clicked selector to the active ChoiceAction, then records it in
 * selectorMap under its group tag. SingleAction deselects the group's recorded selector before
 * selecting the clicked one, while MultipleAction flips the clicked one's own state. setSelected
 * is the shared path that sets the state, records selections and calls the StateListener.
 */
package com.garledor.weldania.customview;

import java.util.HashMap;

/**
 *<p>双层选择器控制类
 */

public class SelectorGroup {

    //设置单选模式
    public static final int MODE_SINGLE_CHOICE=1;
    //设置多选模式
    public static final int MODE_MULTIPLE_CHOICE=2;

    private ChoiceAction choiceMode;

    private HashMap<String,Selector> selectorMap=new HashMap<>();
    private StateListener onStateChangeListener;

    public void setChoiceMode(ChoiceAction choiceMode) {
        this.choiceMode = choiceMode;
    }

    /**
     * 设置选择模式
     * @param choiceModel
     */
    public void setChoiceMode(int choiceModel){
        // Any value other than the two mode constants leaves the current mode unchanged.
        switch (choiceModel){
            case MODE_SINGLE_CHOICE:
                choiceMode = new SingleAction();
                break;
            case MODE_MULTIPLE_CHOICE:
                choiceMode = new MultipleAction();
                break;
        }
    }

    /**
     * 设置选择状态监听器
     * @param listener
     */
    public void setStateListener(StateListener listener){
        onStateChangeListener=listener;
    }

    /**
     * 获取前一个选择器
     * @param selectorTag
     * @return
     */
    public Selector getPreSelector(String selectorTag) {
        return selectorMap.get(selectorTag);
    }

    /**
     * 选中该选择器
     * @param selectedState
     * @param selector
     */
    public void setSelected(boolean selectedState,Selector selector) {
        // Only a selection writes to the map; deselecting leaves the entry in place, so the group
        // still records a selector that was just turned off.
        if (null != selector) {
            if(selectedState){
                selectorMap.put(selector.getGroupTag(),selector);
            }
            selector.setSelected(selectedState);
            if(onStateChangeListener!=null){
                onStateChangeListener.onStateChange(selector.getGroupTag(),selector.getSelectorTag(),selectedState);
            }
        }
    }


    /**
     * 取消的前一个选择器
     * @param preSelector
     */
    private void cancelPreSelector(Selector preSelector) {
        // The recorded selector can be the clicked one itself; this deselection bypasses
        // setSelected, so the listener is not told of it.
        Selector selector = getPreSelector(preSelector.getGroupTag());
        if (null != selector) {
            selector.setSelected(false);
        }
    }


    /**
     * With no mode set, a click only records the selector, and the put runs even after
     * MultipleAction has turned the selector off.
     */
    void onSelectorClick(Selector selector) {
        if (null!=choiceMode) {
            choiceMode.onChoose(selector, this,onStateChangeListener);
        }
        selectorMap.put(selector.getGroupTag(),selector);
    }

    /**
     * 清空操作
     */
    public void clear(){
        // Only forgets the recorded selectors; their selected states stay as they are.
        if(selectorMap!=null)
        selectorMap.clear();
    }

    /**
     * 自定义选择回调监听
     */
    public interface StateListener{
        public void onStateChange(String groupTag,String selectorTag,boolean selected);
    }

    public interface ChoiceAction {
        void onChoose(Selector currentSelector, SelectorGroup group, StateListener onStateChangeListener);
    }

    /**
     * 单选
     */
    private class SingleAction implements ChoiceAction {

        @Override
        public void onChoose(Selector currentSelector, SelectorGroup group, StateListener onStateChangeListener) {
            //取消前一个选择器状态
            cancelPreSelector(currentSelector);
            //设置选中状态，已经存在的不需要管
            setSelected(true, currentSelector);
        }
    }

    /**
     * 多选
     */
    private class MultipleAction implements ChoiceAction {

        @Override
        public void onChoose(Selector currentSelector, SelectorGroup group, StateListener onStateChangeListener) {
            boolean oldState = currentSelector.isSelected();
            setSelected(!oldState, currentSelector);
        }
    }
}
