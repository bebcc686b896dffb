/*
 * Serves as the root of scene objects. It holds a parent link, an update priority and an empty
 * init hook. update runs only through processUpdate, which asks needProcessUpdate first.
 * processVariable ends the chain that scene loading uses to set fields by name. die hands removal
 * to the object manager instead of removing the object at once.
 */
package com.dralevan.bbfree.objects;

import com.dralevan.bbfree.BaseEntity;

public abstract class BaseObject extends BaseEntity {
	
	private BaseObject mParent;
	private int mUpdatePriority;
	
	public BaseObject() {
		setUpdatePriority(Priorities.UPDATE_DEFAULT);
	}
	
	public void init() {
		
	}
	
	public final void setParent(BaseObject parent) {
		mParent = parent;
	}
	
	public final BaseObject getParent() {
		return mParent;
	}

	public void setUpdatePriority(int updatePriorityNew) {
		mUpdatePriority = updatePriorityNew;
	}
	
	public int getUpdatePriority() {
		return mUpdatePriority;
	}
	
	void update(float timeDelta) {
		// override
	}
	
	boolean needProcessUpdate() {
		return true; // to call it or not to call it - that is the question for inheritor
	}

	/**
	 * Callers should go through this method rather than update, so that subclass gating takes
	 * effect.
	 */
	public void processUpdate(float timeDelta) {
		if (needProcessUpdate())
			update(timeDelta);
	}
	
	public boolean processVariable(String varName, String value) {
		// Returning false tells the caller that no class in the chain claimed the key.
		return false;	// unprocessed by default
	}

	public void die() {
		sEntityRegistry.objectManager.deferRemoveObject(this);
	}
}
