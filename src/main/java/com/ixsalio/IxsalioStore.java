/*
 * Holds the output of one processed frame: a list of hands plus the RGB and binary images and
 * frame metadata such as number, flag, background and size. Hands are read through an internal
 * cursor: hasNextHand checks currentIndex against the list size, getNextHand returns the hand
 * there and moves it forward, reset rewinds it, and clearHands empties the list. The image arrays
 * are kept as the references passed in.
 */
package com.ixsalio;

import java.util.ArrayList;

public class IxsalioStore {

    private ArrayList<Hand> hands;
    private int[] bwImage;
    private int[] bwImageResized;
    private int frame_number;
    private int flag;
    private int current_background;
    private int frame_width;
    private int frame_height;
    private int[] rgbImage;
    /**
     * Position of the next hand getNextHand returns; it runs from 0 up to hands.size().
     */
    private int currentIndex;
    private int version;
    private String flagText;

    public int[] getRgbImage() {
        return rgbImage;
    }

    public void setRgbImage(int[] rgbImage) {
        this.rgbImage = rgbImage;
    }

    public IxsalioStore() {
        hands = new ArrayList<Hand>();
        currentIndex = 0;
    }

    protected void setHand(Hand hand) {
        hands.add(hand);
    }

    /**
     * Also rewinds the cursor, so a later hasNextHand is false until a hand is added.
     */
    protected void clearHands() {
        if (hands != null) {
            currentIndex = 0;
            hands.clear();
        }
    }

    /**
     * Keeps the hands, so the same list can be walked again from the first hand.
     */
    public void reset() {
        currentIndex = 0;
    }

    public int[] getBwImage() {
        return bwImage;
    }

    public void setBwImage(int[] bwImage) {
        this.bwImage = bwImage;
    }

    public int[] getBwImageResized() {
        return bwImageResized;
    }

    public void setBwImageResized(int[] bwImageR) {
        this.bwImageResized = bwImageR;
    }

    public boolean hasNextHand() {
        if (currentIndex < hands.size())
            return true;
        return false;
    }

    /**
     * Call only after hasNextHand returns true; past the end, ArrayList.get throws
     * IndexOutOfBoundsException and the cursor has already been incremented.
     */
    public Hand getNextHand() {
        return hands.get(currentIndex++);
    }

    public int getFrameNumber() {
        return frame_number;
    }

    protected void setFrame_number(int frame_number) {
        this.frame_number = frame_number;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getCurrentBackground() {
        return current_background;
    }

    protected void setCurrentBackground(int current_background) {
        this.current_background = current_background;
    }

    public int getFrameWidth() {
        return frame_width;
    }

    public void setFrameWidth(int frame_width) {
        this.frame_width = frame_width;
    }

    public int getFrameHeight() {
        return frame_height;
    }

    public void setFrameHeight(int frame_height) {
        this.frame_height = frame_height;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getFlagText() {
        return flagText;
    }

    public void setFlagText(String flagText) {
        this.flagText = flagText;
    }
}
