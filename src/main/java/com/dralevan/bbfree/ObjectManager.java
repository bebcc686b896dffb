/*
 * Owns every live game object and runs them each frame through three priority-ordered lists: one
 * for update, one for render and one for physics. Callers never edit these lists directly. Adds,
 * removals, singleton changes, clears and hardware-buffer reloads are queued by the defer*
 * methods. deferProcess then applies them all at once, in a fixed order, and re-sorts any list
 * that gained objects. Singleton objects such as the camera or the player ball are kept in an
 * enum-keyed map alongside the lists, so a removed object must also be dropped from that map.
 */
package com.dralevan.bbfree;

import com.dralevan.bbfree.objects.BaseObject;
import com.dralevan.bbfree.objects.MissionSelectBall;
import com.dralevan.bbfree.objects.PhysicsObject;
import com.dralevan.bbfree.objects.RenderObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ObjectManager extends BaseEntity {
	/**
	 * Keys for objects looked up directly; the EnumMap holds at most one object per key.
	 */
	public enum SingletoneObject {
		Camera,
		CameraTrackingObject,
		ParticleSystem,
		InputManager,
		PlayerBall,
		Horizon	};
	
	/**
	 * All three comparators order by ascending priority, so lower priorities are updated, drawn
	 * and tested first.
	 */
	final UpdateObjectsComparator mUpdateObjectsComparator = new UpdateObjectsComparator();
	final RenderObjectsComparator mRenderObjectsComparator = new RenderObjectsComparator();
	final PhysicsObjectsComparator mPhysicsObjectsComparator = new PhysicsObjectsComparator();
	
	/**
	 * mAllObjects holds every added object; the three phase lists hold only objects whose priority
	 * for that phase is zero or more.
	 */
	private final ArrayList<BaseObject>						mAllObjects;
	private final List<BaseObject> 							mUpdateObjects;
	private final List<RenderObject> 						mRenderObjects;
	private final List<PhysicsObject> 						mPhysicsObjects;
	/**
	 * Set on each add so that sorting runs once per deferProcess batch rather than once per
	 * object.
	 */
	private       boolean 								mNeedSortUpdateObjects;
	private       boolean 								mNeedSortRenderObjects;
	private       boolean 								mNeedSortPhysicsObjects;
	
	/**
	 * Queued changes wait here because altering a live list during its for-each loop would throw
	 * ConcurrentModificationException; deferProcess drains them.
	 */
	private final ArrayList<BaseObject> 					mPendingAddObjects;
	private final ArrayList<BaseObject> 					mPendingRemoveObjects;
	
	private final EnumMap<SingletoneObject, BaseObject> 	mSingletoneObjects;
	
	private final ArrayList<keyValueSingletoneObjectHolder> mPendingAddSingletoneObjects;
	private final ArrayList<keyValueSingletoneObjectHolder> mPendingRemoveSingletoneObjects;
	
	private boolean															mNeedLoadHardwareBuffers = false;
	private boolean															mClear;
	
	public ObjectManager() {
		// Construction registers this instance in the shared registry, replacing any earlier
		// manager there.
		sEntityRegistry.objectManager = this;
		
		mAllObjects 							= new ArrayList<BaseObject>(256);
		mUpdateObjects 						= Collections.synchronizedList(new ArrayList<BaseObject>(256));
		mRenderObjects 						= Collections.synchronizedList(new ArrayList<RenderObject>(256));
		mPhysicsObjects 						= Collections.synchronizedList(new ArrayList<PhysicsObject>(256));
		mNeedSortUpdateObjects          = false;
		mNeedSortRenderObjects          = false;
		mNeedSortPhysicsObjects         = false;
	
		mPendingAddObjects			 		= new ArrayList<BaseObject>(256);
		mPendingRemoveObjects		 		= new ArrayList<BaseObject>(256);
		
		mSingletoneObjects			 		= new EnumMap<SingletoneObject, BaseObject>(SingletoneObject.class);
		mPendingAddSingletoneObjects 		= new ArrayList<keyValueSingletoneObjectHolder>(128);	
		mPendingRemoveSingletoneObjects	= new ArrayList<keyValueSingletoneObjectHolder>(128);	
		mClear = false;
	}
	
	/**
	 * Order matters. The clear runs first, so changes queued after deferClear still apply on top
	 * of the empty state. Removals precede adds, so the remove-then-add queued by
	 * deferSetSingletoneObject leaves the object listed once. Singleton removals precede singleton
	 * sets, so a set in the same batch wins. Hardware buffers come last, so newly added render
	 * objects are marked as well.
	 */
	public void deferProcess() {
		processClear();
		processRemoveDeferredObjects();
		processRemoveDeferredSingletoneObject();
		processAddDeferredObjects();
		processSetSingletoneObject();
		processHardwareBuffers();
		
	}

	public void deferAddObject(BaseObject o) {
		// init runs immediately at request time, not when the object later joins the lists.
		o.init();
		mPendingAddObjects.add(o);
	}
	
	public void deferRemoveObject(BaseObject o) {
		mPendingRemoveObjects.add(o);
	}
	
	public void deferSetExistingSingletoneObject(SingletoneObject type, BaseObject o) {
		keyValueSingletoneObjectHolder holder = new keyValueSingletoneObjectHolder(type, o);
		mPendingAddSingletoneObjects.add(holder);
	}

	public void deferSetSingletoneObject(SingletoneObject type, BaseObject o) {
		// Queuing a removal first keeps an already-managed object from being listed twice, and
		// also clears any other singleton keys pointing at it. Note that init runs again for such
		// an object.
		deferRemoveObject(o);
		deferAddObject(o);
		deferSetExistingSingletoneObject(type, o);
	}
	
	/**
	 * Does nothing when no object is stored under the type; the key is removed by type, and the
	 * object leaves the lists.
	 */
	public void deferRemoveSingletoneObject(SingletoneObject type) {
		BaseObject o = getSingletoneObject(type);
		
		if (o != null) {
			deferRemoveObject(o);
			
			keyValueSingletoneObjectHolder holder = new keyValueSingletoneObjectHolder(type, o);
			mPendingRemoveSingletoneObjects.add(holder);
		}
	}
	
	/**
	 * Returns null when unset, and reflects only changes deferProcess has already applied.
	 */
	public BaseObject getSingletoneObject(SingletoneObject type) {
		return mSingletoneObjects.get(type);
	}
	
	public void updateObjects(float interval) {
		for (BaseObject o : mUpdateObjects) {
			o.processUpdate(interval);
		}
	}
	
	public void renderObjects() {
		for (RenderObject o : mRenderObjects) {
			o.processRender();
		}
	}
	
	/**
	 * Visits each unordered pair once, calling only the lower-index object. With 4 objects the
	 * calls are 0-1, 0-2, 0-3, 1-2, 1-3 and 2-3, six in all. With 0 or 1 object nothing runs.
	 */
	public void physicsObjects() {
		final int count = mPhysicsObjects.size();
		
		for (int i = 0; i < count - 1; i++) {
			for (int j = i+1; j < count; j++) {
				final PhysicsObject o1 = mPhysicsObjects.get(i);
				final PhysicsObject o2 = mPhysicsObjects.get(j);
				
				o1.processInteractWith(o2, false);
			}
		}
	}

	/**
	 * Requests queued before the clear are discarded; the lists themselves are emptied at the next
	 * processClear.
	 */
	public void deferClear() {
		mClear = true;
		mPendingAddObjects.clear();
		mPendingRemoveObjects.clear();
		mPendingAddSingletoneObjects.clear();
		mPendingRemoveSingletoneObjects.clear();
	}
	
	public void deferMarkNeedLoadHardwareBuffers() {
		mNeedLoadHardwareBuffers = true;
	}

	public boolean getClear() {
		return mClear;
	}

	private void processSetSingletoneObject()  {
		for (keyValueSingletoneObjectHolder o : mPendingAddSingletoneObjects) {
			// put replaces any object previously stored under the same key.
			mSingletoneObjects.put(o.type, o.object);
		}
		mPendingAddSingletoneObjects.clear();	
	}
	
	private void processRemoveDeferredSingletoneObject()  {
		for (keyValueSingletoneObjectHolder o : mPendingRemoveSingletoneObjects) {
			mSingletoneObjects.remove(o.type);
		}
		mPendingRemoveSingletoneObjects.clear();	
	}
	
	private void processAddDeferredObjects() {
		for (BaseObject o : mPendingAddObjects) {
			realAddObject(o);
		}
		mPendingAddObjects.clear();
		
		// Collections.sort is stable, so objects with equal priority keep their insertion order.
		if (mNeedSortUpdateObjects) {
			Collections.sort(mUpdateObjects, mUpdateObjectsComparator);
			mNeedSortUpdateObjects = false;
		}
		
		if (mNeedSortRenderObjects) {
			Collections.sort(mRenderObjects, mRenderObjectsComparator);
			mNeedSortRenderObjects = false;
		}
		
		if (mNeedSortPhysicsObjects) {
			Collections.sort(mPhysicsObjects, mPhysicsObjectsComparator);
			mNeedSortPhysicsObjects = false;
		}
	}

	private void processRemoveDeferredObjects() {
		for (BaseObject o : mPendingRemoveObjects) {
			realRemoveObject(o);
		}
		mPendingRemoveObjects.clear();		
	}
	
	/**
	 * Public and returns whether a clear actually ran; deferProcess calls it first.
	 */
	public boolean processClear() {
		boolean ret = false;
		
		if (mClear) {
			ret = true;
			realClear();
			mClear = false;
		}
		
		return ret;
	}
	
	private void processHardwareBuffers() {
		if (mNeedLoadHardwareBuffers) {
			realMarkNeedLoadHardwareBuffers();
			mNeedLoadHardwareBuffers = false;
		}
	}
	
	private void realMarkNeedLoadHardwareBuffers() {
		for (RenderObject o : mRenderObjects) {
			o.markNeedLoadHardwareBuffers();
		}
	}

	private void realAddObject(BaseObject o) {
		mAllObjects.add(o);
		
		// The update flag is set even when addUpdateObject skips a negative priority, which only
		// costs an extra sort.
		addUpdateObject(o);
		mNeedSortUpdateObjects = true;

		if (RenderObject.class.isInstance(o)) {
			addRenderObject((RenderObject)o);
			mNeedSortRenderObjects = true;
		}
		
		if (PhysicsObject.class.isInstance(o)) {
			addPhysicsObject((PhysicsObject)o);
			mNeedSortPhysicsObjects = true;
		}
	}

	private void realRemoveObject(BaseObject o) {
		// Matches by identity and removes through the iterator, the only allowed way to delete
		// while iterating the entry set.
		if (mSingletoneObjects.containsValue(o)) {
			Set<Map.Entry<SingletoneObject, BaseObject>> set = mSingletoneObjects.entrySet();
			
			for (Iterator<Map.Entry<SingletoneObject, BaseObject>> it = set.iterator(); it.hasNext();) {
				if (it.next().getValue() == o) {
					it.remove();
				}
			}
		}
		
		// List remove drops only the first equal element.
		mAllObjects.remove(o);
		mUpdateObjects.remove(o);
		
		if (RenderObject.class.isInstance(o)) {
			mRenderObjects.remove(o);
		}
		
		if (PhysicsObject.class.isInstance(o)) {
			mPhysicsObjects.remove(o);
		}
	}

	/**
	 * The pending queues are not touched here; deferClear has already emptied them.
	 */
	private void realClear() {
		mAllObjects.clear();
		mUpdateObjects.clear();
		mRenderObjects.clear();
		mPhysicsObjects.clear();
		mSingletoneObjects.clear();
	}
	
	private void addUpdateObject(BaseObject o) {
		// A negative priority keeps the object in mAllObjects but out of this phase; e.g. -1 means
		// it is never updated.
		if (o.getUpdatePriority() >= 0) {
			mUpdateObjects.add(o);
		}
	}

	private void addRenderObject(RenderObject o) {
		if (o.getRenderPriority() >= 0) {
			mRenderObjects.add(o);
		}
	}
	
	private void addPhysicsObject(PhysicsObject o) {
		if (o.getPhysicsPriority() >= 0) {
			mPhysicsObjects.add(o);
		}
	}
	
	/**
	 * Scans the render list from the end, that is from the highest render priority (drawn last in
	 * renderObjects) down. It returns the first physics object whose distance2 to the point is
	 * below the squared radius, e.g. with radius 2, 3.9 hits and 4.0 misses. Physics objects
	 * absent from the render list are never found.
	 */
	public PhysicsObject getNearestCollisionWithWorldPoint(Vec2df point) {
		for (int i = mRenderObjects.size() - 1; i >= 0; i--) {
			if (PhysicsObject.class.isInstance(mRenderObjects.get(i))) {
				PhysicsObject physicsObject = (PhysicsObject)mRenderObjects.get(i);
				final float radius = physicsObject.getRadius();
				
				if (physicsObject.getPos().distance2(point) < radius * radius) {
					return physicsObject;
				}
			}
		}
		
		return null;
	}
	
	public PhysicsObject getNearestCollisionWithScreenPoint(Vec2df point) {
		// Converts the screen point to world coordinates through the renderer before the hit test.
		return getNearestCollisionWithWorldPoint(sEntityRegistry.renderer.getPosByScreenPoint(point));
	}
	
	public void unHighlightAllMissionSelectBalls() {
		// Only balls present in the render list, i.e. with render priority zero or more, are
		// reset.
		for (int i = mRenderObjects.size() - 1; i >= 0; i--) {
			if (MissionSelectBall.class.isInstance(mRenderObjects.get(i))) {
				((MissionSelectBall)mRenderObjects.get(i)).setHighlighted(false);
			}
		}		
	}
	
	/**
	 * Pairs a singleton key with its object while the change waits in a pending list.
	 */
	private class keyValueSingletoneObjectHolder {
		SingletoneObject type;
		BaseObject object;
		public keyValueSingletoneObjectHolder(SingletoneObject type, BaseObject object) {
			this.type = type;
			this.object = object;
		}
	}
	
	private class UpdateObjectsComparator implements Comparator<BaseObject> {
		@Override
      public int compare(BaseObject o1, BaseObject o2) {
         int p1 = o1.getUpdatePriority();
         int p2 = o2.getUpdatePriority();
   
         // Compares rather than subtracts, so extreme priorities cannot overflow.
         return (p1 == p2) ? 0 : ((p1 > p2) ? 1 : -1);
      }
	};

	private class RenderObjectsComparator implements Comparator<RenderObject> {
		@Override
      public int compare(RenderObject o1, RenderObject o2) {
         int p1 = o1.getRenderPriority();
         int p2 = o2.getRenderPriority();
   
         return (p1 == p2) ? 0 : ((p1 > p2) ? 1 : -1);
      }
	}
	
	private class PhysicsObjectsComparator implements Comparator<PhysicsObject> {
		@Override
      public int compare(PhysicsObject o1, PhysicsObject o2) {
         int p1 = o1.getPhysicsPriority();
         int p2 = o2.getPhysicsPriority();
   
         return (p1 == p2) ? 0 : ((p1 > p2) ? 1 : -1);
      }
	}
}
