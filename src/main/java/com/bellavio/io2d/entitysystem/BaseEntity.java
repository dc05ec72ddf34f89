/*
 * Base for entities owned by a BaseMap, driving their lifecycle. The map attaches itself via
 * setMap. spawn or afterLoad then runs init once, which resolves handles registered through
 * handle() and handleList() and afterwards assigns the ID. delete marks the entity dead, runs the
 * removal hooks and drops its ID from the map's lookup. The map's tick loop calls the empty tick
 * and frame hooks and prunes dead entities from its list later.
 */
package com.bellavio.io2d.entitysystem;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.game.Handleable;
import com.bellavio.helpers.game.ObjectHandle;
import com.bellavio.helpers.game.ObjectList;
import com.bellavio.helpers.game.Resolvable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class BaseEntity<M extends BaseMap<? extends BaseEntity<M>, M>> implements IBaseEntity {
	/**
	 * ID_UNASSIGNED tells setID to draw a fresh ID from the map, while ID_NONE keeps the entity
	 * out of objByID entirely; both lie in -10..-1, which BaseMap never hands out.
	 */
	public final static int ID_UNASSIGNED = -1;
	public final static int ID_NONE = -2;

	protected M _map;

	/**
	 * _exists flips to false once on delete and never back; _isNew blocks a second init.
	 */
	private boolean _exists = true, _isNew = true;
	private int _id = ID_UNASSIGNED;
	/**
	 * Filled by handle() and handleList() and set to null by init, so those helpers must be called
	 * before spawn or afterLoad.
	 */
	private List<Resolvable> _loadResolvables = new ArrayList<>();

	protected void setMap(M parent) {
		_map = parent;
		onCreated();
	}

	protected void onCreated() {
	}

	protected void doInit(boolean load) {
		// Guard so that spawn and afterLoad together run init at most once per entity.
		if(!_isNew)
			throw new RuntimeException(this + " has been spawned already");
		init(load);
		afterInit();
	}

	protected void afterInit() {
		onAfterInit();
		((BaseMap) _map).onAdded(this);
		_isNew = false;
		// Re-setting the current ID registers the entity in objByID now that it is initialised; an
		// ID_UNASSIGNED entity gets a fresh ID here.
		setID(getID());
	}

	protected void init(boolean load) {
		for(Resolvable r : _loadResolvables)
			load(r);
		_loadResolvables = null;
	}

	@Override
	public final void spawn() {
		doInit(false);
	}

	public final void afterLoad() {
		doInit(true);
	}

	protected void deleteForced() {
		delete(false);
	}

	@Override
	public void delete() {
		delete(true);
	}

	/**
	 * deleteForced passes false, skipping onRemoving and onRemoved, while unload and the lookup
	 * removal run either way. The flag flips between the two hooks, so onRemoving still sees
	 * exists() as true and onRemoved sees false.
	 */
	protected void delete(boolean callOnRemoved) {
		if(!_exists)
			throw new IllegalStateException("Already deleted (" + this.toString() + ")");
		if(callOnRemoved)
			onRemoving();
		_exists = false;
		if(callOnRemoved)
			onRemoved();
		unload();
		removeIDFromLookup();
	}

	@Override
	public final boolean exists() {
		return _exists;
	}

	public final M getMap() {
		return _map;
	}

	protected void onRemoving() {
	}

	protected void onRemoved() {
	}

	protected void unload() {
	}

	private void removeIDFromLookup() {
		((BaseMap) _map).tryRemoveObjId(this);
	}

	public final void setID(int newID) {
		if(!exists())
			throw new IllegalStateException("Cannot set ID (" + newID + "), object already deleted");
		if(_map != null) {
			if(newID == ID_UNASSIGNED)
				newID = ((BaseMap) _map).getNewObjID(this);
			// The old entry is dropped before _id changes because tryRemoveObjId finds it by the
			// current ID; without a map the ID is only stored until afterInit calls setID again.
			removeIDFromLookup();
		}
		_id = newID;
		if(_map != null && _id != ID_NONE) {
			// Example: A holds 5 and B calls setID(5), so objByID[5] becomes B; A.setID then picks
			// a free ID, and A's removal of 5 does nothing since that entry now maps to B.
			BaseEntity previousObjWithNewID = _map.objByID.get(newID);
			((HashMap) _map.objByID).put(newID, this);
			// an entity that already had this ID gets a fresh one
			if(previousObjWithNewID != null)
				previousObjWithNewID.setID(((BaseMap) _map).getNewObjID(previousObjWithNewID));
		}
	}

	public final int getID() {
		return _id; // NOTE for serialization, use getSaveID!
	}

	@Override
	public int getSaveID() {
		return getID();
	}

	protected final boolean isNew() {
		return _isNew;
	}

	protected void preTick() {
	}

	protected void tick() {
	}

	protected void onFrame(double delta) {
	}

	protected <H extends Handleable> ObjectHandle<H> handle() {
		ObjectHandle<H> handle = new ObjectHandle<>();
		_loadResolvables.add(handle);
		return handle;
	}

	protected <H extends Handleable> ObjectList<H> handleList() {
		ObjectList<H> handle = new ObjectList<>();
		_loadResolvables.add(handle);
		return handle;
	}

	/**
	 * Resolution goes through the owning map, whose tryFindObject looks IDs up in objByID.
	 */
	protected void load(Resolvable hndl) {
		hndl.initLoad(_map);
	}

	@Override
	public String toString() {
		return Misc.getClassName(this) + " (" + getID() + ")";
	}
}
