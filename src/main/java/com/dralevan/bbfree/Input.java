/*
 * Collects touch, pinch, trackball, tilt and discrete trigger input into one InputController each,
 * and applies it to the cameras and the player ball once per game-loop step. Submitting methods
 * only write a controller's value, flags and event times while holding that controller's lock.
 * process() later takes the same lock, converts the times to seconds with renewTime, dispatches on
 * the current game state and options, and finishes with processed(). processed() either rebases
 * oldValue on value or, once a gesture has ended or been canceled, resets the controller. Cameras
 * and the player ball are looked up in the object manager on every pass and skipped when absent.
 */
package com.dralevan.bbfree;

import android.os.SystemClock;
import android.util.FloatMath;

import com.dralevan.bbfree.objects.BaseObject;
import com.dralevan.bbfree.objects.MissionCamera;
import com.dralevan.bbfree.objects.MissionSelectBall;
import com.dralevan.bbfree.objects.MissionSelectCamera;
import com.dralevan.bbfree.objects.PlayerBall;

/*
 * Input
 * 
 * Processes inputs of several types:
 * PinchZoom         -- sets zoom of the mission camera, also slides past and future in mission select (see options)
 * OrientationTilt   -- used in Mission only, controls the player ball (see options)
 * TrackBallShift    -- scrolls future/past in mission select or moves player in mission (see options)
 * TouchScreenTouch  -- selects mission in mission select, controls the player ball in mission (see options)
 * TriggerEvent      -- discrete events switching epochs, zoom and time speed
 * 
 * It uses input controllers to process all types of inputs. 
 */

public class Input extends BaseObject
{
    /**
     * The two-finger distance is stored in both x and y. oldValue holds the distance at the last
     * processing, so the ratio oldValue.x/value.x gives the change since then.
     */
    private final InputController   mPinchZoom; 
    /**
     * Accumulates the trackball shifts that arrive between two process() calls. Every shift marks
     * the gesture ended, so each batch is used in one pass and the sum starts again from zero.
     */
    private final InputController   mTrackBallShift;
    /**
     * Holds only the latest tilt reading per axis; later readings overwrite earlier ones before
     * processing.
     */
    private final InputController   mOrientationTilt; 
    /**
     * Screen point of the current touch. Unlike the other gestures it stays started between
     * events, so process() keeps handling a held finger on every pass.
     */
    private final InputController   mTouchScreenTouch; 
    /**
     * One controller per TriggerEvent, indexed by ordinal; the whole array is the lock for all of
     * them.
     */
    private final InputController[] mTriggerEvent; 
    
    
    /**
     * Scales the accumulated trackball y shift into an epoch offset in mission select, e.g. a y
     * shift of 2.5 slides by 1.0.
     */
    private static float MISSION_SELECT_TRACKBALL_OFFSET_MUL = 0.4f;  
    /**
     * Scales the relative pinch change into an epoch offset; fingers closing from 200 to 100 give
     * 1.8*(200/100-1) = 1.8.
     */
    private static float MISSION_SELECT_PINCH_OFFSET_MUL     = 1.8f;  
    
    /**
     * Tilt on an axis below this magnitude is treated as zero, so a device held nearly level does
     * not push the ball.
     */
    private static float ORIENTATION_TILT_MIN_ANGLE = 5f;
    /**
     * Tilt on each axis is clamped to this magnitude and then divided by it times sqrt(2), so the
     * strongest diagonal tilt gives a force vector of length 1.
     */
    private static float ORIENTATION_TILT_MAX_ANGLE = 30f;
    
    
    
    public Input()
    {
        // Registers itself first so other objects can reach the input through the entity registry.
        sEntityRegistry.input = this;
        
        mPinchZoom       = new InputController();
        mTrackBallShift  = new InputController();
        mTouchScreenTouch= new InputController();
        mOrientationTilt = new InputController();
        
        // Sized from the enum so every TriggerEvent ordinal has a slot; a new enum constant needs
        // no other change here.
        mTriggerEvent    = new InputController[TriggerEvent.values().length];
        
        int i;
        for(i = TriggerEvent.values().length-1; i >= 0; --i)
        { 
            mTriggerEvent[i] = new InputController();
        }
    }
    
    // submitting
    
    /**
     * Start current pinch gesture
     * @param fDistance distance between the two fingers
     */
    public void pinchZoomStart(float fDistance, long eventTime)
    {
        // Only the first start of a gesture records its start time. A repeated start before
        // processing keeps that time but rebases both values, so the next move is measured from
        // this distance.
        synchronized(mPinchZoom)
        {
            if( ! mPinchZoom.started)
            {
                mPinchZoom.started   = true;
                mPinchZoom.startTime = eventTime;
            }
            mPinchZoom.value.set(fDistance, fDistance);
            mPinchZoom.oldValue.set(fDistance, fDistance);
            mPinchZoom.needProcess = true;
        }
    }
    /**
     * Sets movement of the pinch current pinch gesture
     * @param fDistance distance between the two fingers
     */
    public void pinchZoomMove(float fDistance, long eventTime)
    {
        synchronized(mPinchZoom) {
            // A move with no start before it, or one after the previous gesture was reset, opens a
            // gesture and sets oldValue equal to value. The first ratio is then 1, so neither
            // camera changes on it.
            if( ! mPinchZoom.started) {
                mPinchZoom.started = true;
                mPinchZoom.startTime = eventTime;
                
                mPinchZoom.oldValue.set(fDistance, fDistance);
            }
            mPinchZoom.value.set(fDistance, fDistance);
            mPinchZoom.needProcess = true;
        }
    }
    /**
     * Ends current pinch gesture
     * @param fDistance distance between the two fingers
     */
    public void pinchZoomEnd(float fDistance, long eventTime)
    {
        synchronized(mPinchZoom)
        {
            // An end without a start still becomes a complete gesture with a ratio of 1; the ended
            // flag makes processed() reset the controller after this pass.
            if(! mPinchZoom.started)
            {
                mPinchZoom.started = true;
                mPinchZoom.startTime = eventTime;
                
                mPinchZoom.oldValue.set(fDistance, fDistance);
            }
            mPinchZoom.ended   = true;
            mPinchZoom.endTime = eventTime;
            
            mPinchZoom.value.set(fDistance, fDistance);
            mPinchZoom.needProcess = true;
        }
    }
    
    /**
     * Starts current touch
     * @param point is the Vec2df of current touched point
     */
    public void touchScreenTouchStart(Vec2df point, long eventTime)
    {
        
        synchronized(mTouchScreenTouch)
        {
            // Start copies the point into both values; the touch processors read only value, and
            // processed() keeps oldValue in step.
            if( ! mTouchScreenTouch.started)
            {
                mTouchScreenTouch.started   = true;
                mTouchScreenTouch.startTime = eventTime;
            }
            mTouchScreenTouch.value.set(point);
            mTouchScreenTouch.oldValue.set(point);
            mTouchScreenTouch.needProcess = true;
        }
    }
    /**
     * Sets movement of the touched point
     * @param point is the Vec2df of current touched point
     * 
     */
    public void touchScreenTouchMove(Vec2df point, long eventTime)
    {
        synchronized(mTouchScreenTouch) {
            // A move without a start opens the touch at this event's time, so the hold duration
            // counts from the first move seen.
            if( ! mTouchScreenTouch.started) {
                mTouchScreenTouch.started = true;
                mTouchScreenTouch.startTime = eventTime;
                
                mTouchScreenTouch.oldValue.set(point);
            }
            mTouchScreenTouch.value.set(point);
            mTouchScreenTouch.needProcess = true;
        }
    }
    /**
     * Ends current touch
     * @param point is the Vec2df of current touched point
     */
    public void touchScreenTouchEnd(Vec2df point, long eventTime)
    {
        synchronized(mTouchScreenTouch)
        {
            // An end marks the touch complete. In mission select this is what selects the mission
            // under the finger, and processed() clears the flags afterward.
            if(! mTouchScreenTouch.started)
            {
                mTouchScreenTouch.started = true;
                mTouchScreenTouch.startTime = eventTime;
                
                mTouchScreenTouch.oldValue.set(point);
            }
            mTouchScreenTouch.ended   = true;
            mTouchScreenTouch.endTime = eventTime;
            
            mTouchScreenTouch.value.set(point);
            mTouchScreenTouch.needProcess = true;
        }
    }
    /**
     * Cancels current touch screen touch event 
     * @param point is the Vec2df of current touched point
     */
    public void touchScreenTouchCancel(Vec2df point, long eventTime)
    {
        synchronized(mTouchScreenTouch)
        {
            if(! mTouchScreenTouch.started)
            {
                mTouchScreenTouch.started = true;
                mTouchScreenTouch.startTime = eventTime;
                
                mTouchScreenTouch.oldValue.set(point);
            }
            mTouchScreenTouch.ended   = true;
            mTouchScreenTouch.endTime = eventTime;
            
            mTouchScreenTouch.value.set(point);
            // canceled makes mission select drop the touch without selecting anything. In a
            // mission the ball still receives the touch with its held duration.
            mTouchScreenTouch.canceled = true;
            mTouchScreenTouch.needProcess = true;
        }
    }

    
    public void trackBallShift(Vec2df shift, long eventTime)
    {
        synchronized(mTrackBallShift)
        {
            // The first shift after a reset zeroes the sum, and later shifts before the next
            // process() add to it, e.g. (1,0) then (0.5,2) give (1.5,2).
            if( ! mTrackBallShift.started)
            {
                mTrackBallShift.started   = true;
                mTrackBallShift.startTime = eventTime;
                
                mTrackBallShift.value.set(Vec2df.zero);
            }
            // Marking every shift as ended makes processed() reset started after each pass.
            // startTime is therefore the first shift of the batch and endTime the last.
            mTrackBallShift.ended   = true;
            mTrackBallShift.endTime = eventTime;
            
            mTrackBallShift.value.add(shift);
            mTrackBallShift.needProcess = true;
        }
    }

    public void orientationTilt(Vec2df tilt, long eventTime)
    {
        synchronized(mOrientationTilt)
        {
            // startTime is kept only for the first reading since the last pass, and ended is set
            // at once, so each batch of readings is processed and reset together.
            if( ! mOrientationTilt.started)
            {
                mOrientationTilt.started   = true;
                mOrientationTilt.startTime = eventTime;
            }
            mOrientationTilt.ended   = true;
            mOrientationTilt.endTime = eventTime;
            mOrientationTilt.value.set(tilt);
            mOrientationTilt.needProcess = true;
        }
    }
    
    public void triggerEvent(TriggerEvent eTrigger, Vec2df vec2dValue) {
        synchronized(mTriggerEvent)
        {
            // Repeated triggers of the same kind before processing overwrite each other; only the
            // last value is applied.
            InputController ctrl = mTriggerEvent[eTrigger.ordinal()];
            ctrl.ended   = true;
            ctrl.started = true;
            // Trigger times come from SystemClock.uptimeMillis rather than an event time. Start
            // and end are equal, so both remotenesses match after renewTime.
            ctrl.endTime = ctrl.startTime = SystemClock.uptimeMillis();
            ctrl.needProcess = true;
            ctrl.value.set(vec2dValue);
        }
    }
    public void triggerEvent(TriggerEvent eTrigger) {
        // Triggers without a payload send a zero vector.
        triggerEvent(eTrigger, Vec2df.zero);
    }
           

    /**
     * Process in game loop 
     * @param fDeltaT
     */
    public void process(float fDeltaT, long timeNow)
    {
        synchronized(mPinchZoom)
        {
            // Pinch is handled only on passes that follow a newly submitted distance.
            if( mPinchZoom.needProcess)
            {
                mPinchZoom.renewTime(timeNow);
                processPinchZoom(fDeltaT);
                mPinchZoom.processed();
                
                // processed() has already copied the value into oldValue as the baseline, so
                // clearing value leaves it zero until the next submitted distance.
                mPinchZoom.value.set(Vec2df.zero);
            }
        }
        
        synchronized(mTrackBallShift)
        {
            if( mTrackBallShift.needProcess)
            {
                mTrackBallShift.renewTime(timeNow);
                processTrackBallShift(fDeltaT);
                mTrackBallShift.processed();
                
                // Clearing the sum here, together with the reset in processed(), keeps one batch
                // of shifts from being applied again.
                mTrackBallShift.value.set(Vec2df.zero);
            }
        }
        
        synchronized(mOrientationTilt)
        {
            // Each reading also sets ended, so processed() clears started after the pass; this
            // therefore runs only on passes that follow new readings.
            if( mOrientationTilt.needProcess || mOrientationTilt.started)
            {
                mOrientationTilt.renewTime(timeNow);
                processOrientationTilt(fDeltaT);
                mOrientationTilt.processed();
            }
        }
        
        synchronized(mTouchScreenTouch) {
            // A held touch stays started without ended, so this branch runs every pass while the
            // finger is down. startTimeRemoteness keeps growing and the ball keeps receiving
            // control.
            if( mTouchScreenTouch.needProcess || mTouchScreenTouch.started)
            {
                mTouchScreenTouch.renewTime(timeNow);
                processTouchScreenTouch(fDeltaT);
                mTouchScreenTouch.processed();
            }
        }
        
        synchronized(mTriggerEvent)
        {
            int i;
            // Every trigger slot is checked on each pass, from the last ordinal down to the first,
            // so different triggers received in one frame are all applied.
            for(i = TriggerEvent.values().length-1; i >= 0; --i)
            {
                InputController ctrl = mTriggerEvent[i];
                if( ctrl.needProcess)
                {
                    ctrl.renewTime(timeNow);
                    processTriggerEvent(fDeltaT, TriggerEvent.values()[i], ctrl);
                    ctrl.processed();
                    
                    ctrl.value.set(Vec2df.zero);
                }
            }
        }
    }
    
    
    
    /**
     * Clears input (cancels and ends all active inputs)  
     * 
     */
    public void clear()
    {
        // Each controller is cleared under its own lock so a concurrent submit cannot interleave
        // with the reset. Start and end times are left as they are.
        synchronized(mPinchZoom)        {mPinchZoom.clear();}
        synchronized(mTrackBallShift)   {mTrackBallShift.clear();}
        synchronized(mTouchScreenTouch) {mTouchScreenTouch.clear();}
        synchronized(mOrientationTilt)  {mOrientationTilt.clear();}
        synchronized(mTriggerEvent)
        {
            int i;
            for(i = TriggerEvent.values().length-1; i >= 0; --i)
            {
                InputController ctrl = mTriggerEvent[i];
                {ctrl.clear();}
            }
        }
    }
    
    
    private void processPinchZoom(float fDeltaT)
    {

        // Pinch does nothing outside mission select and mission, or when multitouch zoom is
        // disabled in options.
        switch(sEntityRegistry.gameState.getState())
        {
            case MissionSelect:
                if(sEntityRegistry.options.controlsZoomMultitouchEnable)
                {
                    MissionSelectCamera camera = (MissionSelectCamera) 
                                                 sEntityRegistry.objectManager
                                                 .getSingletoneObject(ObjectManager.SingletoneObject.Camera);
                    if(camera != null)
                    {
                        // The guard avoids dividing by a zero distance. Closing fingers (old >
                        // new) give a positive offset and spreading them a negative one, e.g. 100
                        // to 200 gives 1.8*(0.5-1) = -0.9.
                        if( mPinchZoom.value.x != 0)
                        {
                            camera.slideEpochByOffset(
                              MISSION_SELECT_PINCH_OFFSET_MUL*
                              (mPinchZoom.oldValue.x/mPinchZoom.value.x-1.0f), false);
                        }
                        // When the pinch ends the slide is stopped, and processed() then resets
                        // the controller for the next gesture.
                        if( mPinchZoom.ended)
                        {
                            camera.stopSlideEpoch();
                        }
                    }
                }
                break;
            case Mission:
                if(sEntityRegistry.options.controlsZoomMultitouchEnable)
                {
                    MissionCamera camera = (MissionCamera) 
                                           sEntityRegistry.objectManager
                                           .getSingletoneObject(ObjectManager.SingletoneObject.Camera);
                    // The tracking size ratio is multiplied by old/new distance, e.g. spreading
                    // from 100 to 200 halves it. Repeated moves compound because oldValue is
                    // rebased on each pass.
                    if(camera != null && mPinchZoom.value.x != 0)
                    {
                        camera.setTrackingSizeRatio( camera.getTrackingSizeRatio() * 
                                                     mPinchZoom.oldValue.x/mPinchZoom.value.x);
                    }
                }
                break;
        }
    }
    
    
    
    private void processTrackBallShift(float fDeltaT)
    {
        switch(sEntityRegistry.gameState.getState())
        {
            case MissionSelect:
                {
                    // In mission select the trackball slides epochs whatever the options say,
                    // using only the y component.
                    MissionSelectCamera camera = (MissionSelectCamera) 
                                                 sEntityRegistry.objectManager
                                                 .getSingletoneObject(ObjectManager.SingletoneObject.Camera);
                    if(camera != null) {
                        camera.slideEpochByOffset(mTrackBallShift.value.y*MISSION_SELECT_TRACKBALL_OFFSET_MUL, true);
                    }
                }
                break;
            case Mission:
                if(sEntityRegistry.options.controlsMovementTrackballEnable)
                    processTrackBallShiftInMission(fDeltaT);
                break;
        }        
    }
    
    
    private void processTriggerEvent(float fDeltaT, TriggerEvent eTrigger, InputController ctrl)
    {
        switch(sEntityRegistry.gameState.getState())
        {
            case MissionSelect:
                processTriggerEventInMissionSelect(fDeltaT, eTrigger, ctrl);
                break;
            case Mission:
                processTriggerEventInMission(fDeltaT, eTrigger, ctrl);
                break;
        }        
    }
    private void processTriggerEventInMissionSelect(float fDeltaT, TriggerEvent eTrigger, InputController ctrl)
    {
        MissionSelectCamera camera = (MissionSelectCamera) 
                                     sEntityRegistry.objectManager
                                     .getSingletoneObject(ObjectManager.SingletoneObject.Camera);
        if(camera == null)
        {
            return;
        }
        switch( eTrigger)
        {
            case MissionSelectPast:
                {
                    // Past and future move the selected epoch by one from its current integer
                    // index, through setSelectedEpochInert.
                    int iEpochToSet = camera.getSelectedEpochInt()-1;
                    camera.setSelectedEpochInert(iEpochToSet);
                }
                break;
            case MissionSelectFuture:
                {
                    int iEpochToSet = camera.getSelectedEpochInt()+1;
                    camera.setSelectedEpochInert(iEpochToSet);
                }
                break;
        }
    }
    
    
    private void processTriggerEventInMission(float fDeltaT, TriggerEvent eTrigger, InputController ctrl)
    {
        switch( eTrigger)
        {
            case MissionZoomChange:
                {
                    MissionCamera camera = (MissionCamera) 
                                                 sEntityRegistry.objectManager
                                                 .getSingletoneObject(ObjectManager.SingletoneObject.Camera);
                    if(camera != null)
                    {
                        // value.x interpolates linearly between the minimum and the bounded
                        // maximum ratio: x 0 gives the minimum and x 1 the maximum. For example,
                        // min 1, max 3 and x 0.5 give 2.
                        float fTrackingSizeRatioNew = camera.getTrackingSizeRatioMin()+
                                                    (camera.getTrackingSizeRatioMaxBounded()-camera.getTrackingSizeRatioMin())*ctrl.value.x;
                        camera.setTrackingSizeRatio(fTrackingSizeRatioNew, false);
                    }
                }
                break;
            case MissionTimeSpeedChange:
                {
                    // value.x is passed unchanged to the scene as the time speed part.
                    sEntityRegistry.scene.setTimeSpeedPart(ctrl.value.x);
                }
                break;
        
        }
    }
    
    private void processTouchScreenTouch(float fDeltaT) {
        switch( sEntityRegistry.gameState.getState() ) {
            case MissionSelect:
                processTouchScreenTouchInMissionSelect(fDeltaT);
                break;
            case Mission:
                // Touch control in a mission depends on the movement touch option; mission select
                // handles touches whatever the options say.
                if(sEntityRegistry.options.controlsMovementTouchEnable)
                    processTouchScreenTouchInMission(fDeltaT);
                break;
        }
    }
    
    private void processOrientationTilt(float fDeltaT) {
        // Tilt is used only in a mission, and only when tilt movement is enabled.
        switch( sEntityRegistry.gameState.getState() ) { 
            case Mission:
                if(sEntityRegistry.options.controlsMovementTiltEnable)
                    processOrientationTiltInMission(fDeltaT);
                break;
        }
    }
    
    
    private void processTouchScreenTouchInMissionSelect(float fDeltaT) {
        MissionSelectCamera camera = (MissionSelectCamera) 
                                        sEntityRegistry.objectManager
                                                       .getSingletoneObject(
                                                                ObjectManager.SingletoneObject.Camera);
        // Once a mission is selected, further touches are ignored. Highlights are cleared on each
        // processed pass, so only the ball under the current finger position stays lit.
        if(camera != null && camera.getMissionSelected() == false && mTouchScreenTouch.started) {
            sEntityRegistry.objectManager.unHighlightAllMissionSelectBalls();
            
            if(! mTouchScreenTouch.canceled) {
                // Lifting the finger over a ball selects it. The camera marks the mission
                // selected, the ball stays highlighted, and a deferred update in the object
                // manager makes it the camera tracking object.
                if(mTouchScreenTouch.ended) {
                    MissionSelectBall ball = (MissionSelectBall)
                        sEntityRegistry.objectManager
                                       .getNearestCollisionWithScreenPoint(mTouchScreenTouch.value);
                    if(ball != null) {
                        camera.setMissionSelected();
                        ball.setHighlighted(true);
                        sEntityRegistry.objectManager.deferSetExistingSingletoneObject(
                                                         ObjectManager.SingletoneObject.CameraTrackingObject, ball);
                    }
                } else {
                    // While the finger is down, the ball under it is only highlighted, giving
                    // feedback before release.
                    MissionSelectBall ball = (MissionSelectBall)
                        sEntityRegistry.objectManager
                                       .getNearestCollisionWithScreenPoint(mTouchScreenTouch.value);
                    if(ball != null) {
                        ball.setHighlighted(true);
                    }
                    
                }
            }
        }
    }
    
    private void processTouchScreenTouchInMission(float fDeltaT) {
        PlayerBall ball = (PlayerBall) 
                            sEntityRegistry.objectManager.getSingletoneObject(
                                                                ObjectManager.SingletoneObject.PlayerBall);
        if(ball != null && mTouchScreenTouch.started) {
            // The renderer converts the screen point into a position, which is passed to the ball
            // along with a duration in seconds.
            Vec2df pos2dForce = sEntityRegistry.renderer.getPosByScreenPoint(mTouchScreenTouch.value);
            // A finished touch passes its held time, e.g. started 1.0 s ago and ended 0.5 s ago
            // gives 0.5. A held touch passes the time since it started, which grows on every pass.
            if(mTouchScreenTouch.canceled || mTouchScreenTouch.ended) {
                ball.touchControl(mTouchScreenTouch.startTimeRemoteness-mTouchScreenTouch.endTimeRemoteness, pos2dForce);
            } else {
                ball.touchControl(mTouchScreenTouch.startTimeRemoteness, pos2dForce);
            }
        }
    }
    
    private void processOrientationTiltInMission(float fDeltaT) {
        PlayerBall ball = (PlayerBall) 
                            sEntityRegistry.objectManager.getSingletoneObject(
                                                                ObjectManager.SingletoneObject.PlayerBall);
        if(ball != null && mOrientationTilt.started) {
            // Working on a copy leaves the stored reading unchanged; it is not cleared after
            // processing.
            Vec2df pos2dForce = new Vec2df(mOrientationTilt.value);
            // Example: a reading of (40, 3) becomes (30, 0) after the dead zone and the clamp,
            // then about (0.707, 0) after the division.
            if(Math.abs(pos2dForce.x) < ORIENTATION_TILT_MIN_ANGLE) {
                pos2dForce.x = 0f;
            }
            if(Math.abs(pos2dForce.y) < ORIENTATION_TILT_MIN_ANGLE) {
                pos2dForce.y = 0f;
            }
            if(Math.abs(pos2dForce.x) > ORIENTATION_TILT_MAX_ANGLE) {
                pos2dForce.x = Math.signum(pos2dForce.x)*ORIENTATION_TILT_MAX_ANGLE;
            }
            if(Math.abs(pos2dForce.y) > ORIENTATION_TILT_MAX_ANGLE) {
                pos2dForce.y = Math.signum(pos2dForce.y)*ORIENTATION_TILT_MAX_ANGLE;
            }
            
            pos2dForce.div(ORIENTATION_TILT_MAX_ANGLE*FloatMath.sqrt(2));
            // Every reading marks the tilt ended, so the duration passed is the span between the
            // first and last readings collected since the previous pass. It is zero when there was
            // only one reading.
            if(mOrientationTilt.canceled || mOrientationTilt.ended)
                ball.tiltControl(mOrientationTilt.startTimeRemoteness-mOrientationTilt.endTimeRemoteness, pos2dForce);
            else
               ball.tiltControl(mOrientationTilt.startTimeRemoteness, pos2dForce);
        }
    }
    
    
    private void processTrackBallShiftInMission(float fDeltaT) {
        PlayerBall ball = (PlayerBall) 
                                      sEntityRegistry.objectManager.getSingletoneObject(
                                                                                ObjectManager.SingletoneObject.PlayerBall);
        if(ball != null && mTrackBallShift.started) {
            Vec2df pos2dForce = new Vec2df(mTrackBallShift.value);
            
            // Each axis is clamped to [-1, 1], x is negated, and the vector is divided by sqrt(2).
            // For example, (2, -0.5) becomes (1, -0.5), then (-1, -0.5), then about (-0.707,
            // -0.354).
            if(Math.abs(pos2dForce.x) > 1f) {
                pos2dForce.x = Math.signum(pos2dForce.x);
            }
            if(Math.abs(pos2dForce.y) > 1f) {
                pos2dForce.y = Math.signum(pos2dForce.y);
            }
            
            pos2dForce.x = -pos2dForce.x;
            pos2dForce.div(FloatMath.sqrt(2));
            // For a finished batch the duration is the span between its first and last shift.
            if(mTrackBallShift.canceled || mTrackBallShift.ended)
                ball.shiftControl(mTrackBallShift.startTimeRemoteness-mTrackBallShift.endTimeRemoteness, pos2dForce);
            else
               ball.shiftControl(mOrientationTilt.startTimeRemoteness, pos2dForce);
        }
    }
    
    /**
     * The InputController holds two values - old and new means the old and 
     * actual new value for particular input value, since there are both this 
     * values if differentiation is needed.
     * canceled flags stands for canceling of started event. 
     */
    private class InputController
    {
        private boolean started = false;
        private boolean ended   = false;
        private boolean canceled= false;
        private long    startTime     = 0;
        /**
         * Seconds from startTime to the timeNow given to renewTime, never negative.
         */
        private float   startTimeRemoteness = 0;
        private long    endTime             = 0;
        /**
         * Seconds since endTime, clamped to 0 and to at most startTimeRemoteness, so start minus
         * end is never negative.
         */
        private float   endTimeRemoteness   = 0;
        
        /**
         * Set by every submit and cleared by processed(); process() uses it to tell whether a
         * controller has new input.
         */
        private boolean needProcess = false;
        
        private final Vec2df value;    //The value of the event 
        private final Vec2df oldValue; //The old value of the event which is needed to make some modifications in processor
        
        public InputController()
        {
            value = new Vec2df(Vec2df.zero);
            oldValue = new Vec2df(Vec2df.zero);
        }
        
        /**
         * Renew time remoteness and normalize the results of resulting fractions.
         * Call just before process.
         * @param timeNow
         */
        void renewTime(long timeNow) {
            // Times are milliseconds scaled to seconds: start 1000, end 1500 and now 2000 give 1.0
            // and 0.5. Event times later than timeNow are clamped to zero, and end is capped at
            // start so a held duration stays non-negative.
            startTimeRemoteness = (timeNow-startTime)*0.001f;
            endTimeRemoteness   = (timeNow-endTime  )*0.001f;
            
            if(startTimeRemoteness < 0f) {
                startTimeRemoteness = 0f;
            }
            if(endTimeRemoteness < 0f)  {
                endTimeRemoteness = 0f;
            }
            
            if(endTimeRemoteness > startTimeRemoteness)   {
                endTimeRemoteness = startTimeRemoteness;
            }     
        }
        
        
        
        void processed() {
            // A complete or canceled gesture is reset to wait for a new start. An ongoing one
            // rebases oldValue on the value just handled, so the next pass sees only the change
            // since now.
            if(   started && ended
               || canceled) {  
                oldValue.set(Vec2df.zero);
                canceled = false;
                ended    = false;
                started  = false;
            } else {
                oldValue.set(value);
            }
            needProcess = false;
        }
        
        void clear() {
            // Unlike processed(), clear also drops value and any pending needProcess, so queued
            // input is discarded. Times are kept, but the next submit overwrites startTime.
            canceled = false;
            ended    = false;
            started  = false;
            value.set(Vec2df.zero);
            oldValue.set(Vec2df.zero);
            needProcess = false;
        }
    }

    /**
     * Discrete events; each constant gets its own controller slot by ordinal, which also sets the
     * order in which they are processed.
     */
    public enum TriggerEvent
    {
        MissionSelectPast,
        MissionSelectFuture,
        MissionZoomChange,
        MissionTimeSpeedChange,
    }
}
