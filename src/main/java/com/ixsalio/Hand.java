package com.ixsalio;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * @brief Class that is responsible for representing Hand entity.  Provide public setters and getters to set any hand feature
 */
public class Hand {

    /**
     * @brief Bounding box rectangle
     */
    private Rect boundingBox;

    /**
     * @brief Center Point of hand in x and y coordinates
     */
    private Point palmCenter;

    /**
     * @brief Array holding the binary hand image
     */
    private int[] binaryImage;

    /**
     * @brief PointIterator object to iterate over fingertips
     */
    PointIterator fingers;

    /**
     * @brief value for continious gesture controlls
     */
    private int mano_gesture_continuous;

    /**
     * @brief value for triggering gesture controlls
     */
    private int mano_gesture_trigger;

    /**
     * @brief value for ixsalio class detected
     */
    private int mano_class;

    /**
     * @brief Type of hand
     */
    private int handType;

    /**
     * @brief actual rotation of hand
     */
    private int rotation;

    /**
     * @brief state of hand
     */
    private int state;

    /**
     * @brief relative depth motion
     */
    private float relative_depth;

    /**
     * @brief class variable to iterate through point arrays
     */
    private int currentIndex = 0;

    /**
     * @brief PointIterator object to iterate over coutour points
     */
    PointIterator contourPoints;

    /**
     * @brief PointIterator object to iterate over inner points
     */
    PointIterator innerPoints;

    /**
     * @brief String to holds actual contious gesture detected
     */
    private String continiousGestureText;

    /**
     * @brief String to keep actual ixsalio class text
     */
    private String manoClassText;

    /**
     * Set only in the constructor. Every PointIterator built by the setters gets this and scaleY,
     * so points at a different scale need a new Hand.
     */
    private double scaleX;

    private double scaleY;

    /**
     * @brief Constructor for hand object containing several parameters of motion recognition
     * @param x horizontal scale applied to points
     * @param y vertical scale applied to points
     */
    public Hand(double x, double y) {
        // Start with an empty Rect and Point so their getters return objects before any setter
        // runs. The iterators, binary image and texts stay null until set.
        this.boundingBox = new Rect();
        this.palmCenter = new Point();
        this.currentIndex = 0;
        this.scaleX = x;
        this.scaleY = y;
    }

    /**
     * @brief getter method to retrieve innerPoints
     * @return iterator over hand inner points
     */
    public PointIterator getInnerPoints() {
        // Null until setInnerPoints has been called.
        return this.innerPoints;
    }

    /**
     * @brief setter method to innerPoints
     */
    public void setInnerPoints(float[] inner_points) {
        // Each call replaces the iterator with one over the new array, built with the scale given
        // to the constructor. The previous iterator is dropped.
        this.innerPoints = new PointIterator(inner_points, this.scaleX, this.scaleY);
    }

    /**
     * @brief Returns representation of hand rect
     * @return Rect representing hand in pixel coordinates
     */
    public Rect getBoundingBox() {
        // Returns the stored Rect itself, so changes made by the caller alter this hand's box.
        return this.boundingBox;
    }

    /**
     * @brief Setter for bounding box rect
     */
    protected void setBoundingBox(Rect rect) {
        // Keeps the caller's reference. Passing null makes getBoundingBox return null from then
        // on.
        this.boundingBox = rect;
    }

    /**
     * @brief Setter for hand fingers
     */
    protected void setFingers(float[] fingertipsInput) {
        // Same pattern as setInnerPoints: a fresh iterator over the given array with the stored
        // scale.
        this.fingers = new PointIterator(fingertipsInput, this.scaleX, this.scaleY);
    }

    /**
     * @brief getter for palmCenter Point
     */
    public Point getPalmCenter() {
        return this.palmCenter;
    }

    /**
     * @brief setter for palmCenter
     */
    public void setPalmCenter(Point palmCenterInput) {
        // Replaces the default Point. Passing null makes getPalmCenter return null.
        this.palmCenter = palmCenterInput;
    }

    /**
     * @brief getter for binary image
     */
    public int[] getBinaryImage() {
        return this.binaryImage;
    }

    /**
     * @brief setter for binary image
     */
    protected void setBinaryImage(int[] binaryImageInput) {
        // The array is stored as given, not copied, so later writes by the caller show through
        // getBinaryImage.
        this.binaryImage = binaryImageInput;
    }

    /**
     * @brief iterator for fingers
     */
    public PointIterator getFingers() {
        // Null until setFingers has been called.
        return this.fingers;
    }

    /**
     * @brief getter for mano continuous gesture
     */
    public int getManoGestureContinuous() {
        return this.mano_gesture_continuous;
    }

    /**
     * @brief setter for mano continious gesture
     */
    public void setManoGestureContinuous(int mano_gesture_continuous_input) {
        this.mano_gesture_continuous = mano_gesture_continuous_input;
    }

    /**
     * @brief getter for mano trigger gesture
     */
    public int getManoGestureTrigger() {
        return this.mano_gesture_trigger;
    }

    /**
     * @brief setter for mano trigger gesture
     */
    public void setManoGestureTrigger(int mano_gesture_trigger_input) {
        this.mano_gesture_trigger = mano_gesture_trigger_input;
    }

    /**
     * @brief getter for mano class
     */
    public int getManoClass() {
        return this.mano_class;
    }

    /**
     * @brief setter for mano class
     */
    public void setManoClass(int mano_class_input) {
        this.mano_class = mano_class_input;
    }

    /**
     * @brief getter for hand type
     */
    public int getHandType() {
        return this.handType;
    }

    /**
     * @brief setter for hand type
     */
    protected void setHandType(int handTypeInput) {
        this.handType = handTypeInput;
    }

    /**
     * @brief getter for hand rotation
     */
    public int getRotation() {
        return this.rotation;
    }

    /**
     * @brief setter for hand rotation
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * @brief getter hand state
     */
    public int getState() {
        return this.state;
    }

    /**
     * @brief setter for hand state
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * @brief getter for relative depth
     */
    public float getRelativeDepth() {
        return this.relative_depth;
    }

    /**
     * @brief setter for relative depth
     */
    public void setRelativeDepth(float relative_depth) {
        this.relative_depth = relative_depth;
    }

    /**
     * @brief getter for hand contour
     */
    public PointIterator getContourPoints() {
        // Null until setContourPoints has been called.
        return this.contourPoints;
    }

    /**
     * @brief setter for hand contour
     */
    public void setContourPoints(float[] contourPointsInput) {
        // Same pattern as setInnerPoints: a new iterator over the given array, scaled by scaleX
        // and scaleY.
        this.contourPoints = new PointIterator(contourPointsInput, this.scaleX, this.scaleY);
    }

    /**
     * @brief getter for HandGesture readable text
     */
    public String getContiniousGestureText() {
        return continiousGestureText;
    }

    /**
     * @brief setter for HandGesture readable text
     */
    public void setContiniousGestureText(String continiousGestureText) {
        this.continiousGestureText = continiousGestureText;
    }

    /**
     * @brief getter for manoClass readable text
     */
    public String getManoClassText() {
        return manoClassText;
    }

    /**
     * @brief setter for manoClass readable text
     */
    public void setManoClassText(String manoClassText) {
        this.manoClassText = manoClassText;
    }


}
