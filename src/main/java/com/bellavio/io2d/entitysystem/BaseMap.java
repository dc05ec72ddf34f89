/*
 * Owns a map's entities as an insertion-ordered list plus an ID lookup, and handles reflective
 * creation, ID allocation and the per-tick loop. createObj instantiates a class found under the
 * configured package prefixes and attaches it; the entity's spawn then registers its ID through
 * getNewObjID. performTick runs preTick on each live entity, then tick or the paused hook, then
 * onFrame, and records the elapsed milliseconds. Deleted entities stay in Objects until
 * tickObjects prunes them, so lookups and enumerations filter on exists().
 */
package com.bellavio.io2d.entitysystem;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscLINQ;
import com.bellavio.helpers.Stopwatch;
import com.bellavio.helpers.WrapException;
import com.bellavio.helpers.game.Handleable;
import com.bellavio.helpers.game.MapLoadException;
import com.bellavio.helpers.game.ObjectHandleResolver;
import com.bellavio.helpers.iter.SkippingListIterator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public abstract class BaseMap<E extends BaseEntity<M>, M extends BaseMap<E, M>>  implements ObjectHandleResolver, IMapBehaviour<E> {
	/** key: object id, value: object */
	protected final Map<Integer, E> objByID = new HashMap<>();

	public final ArrayList<E> Objects = new ArrayList<>();
	/**
	 * Cleared at the start of each tick in preTickObjects.
	 */
	public final ArrayList<E> TempCache = new ArrayList<>();
	/**
	 * Evaluated during construction, before subclass fields are initialised, so overrides of
	 * objectsPackageNames must not depend on those fields.
	 */
	protected final List<String> objectsBasePackages = objectsPackageNames();
	protected boolean paused = false;
	public boolean Interpolate = true;
	/**
	 * Milliseconds from startTick to endTick, including onFrame.
	 */
	public long ms_Tick;
	/**
	 * Last value produced by getNextPossibleObjID, so the first ID handed out is 1.
	 */
	private int nextID = 0;
	private long sw_startTick;

	protected List<String> objectsPackageNames() {
		return Collections.singletonList(objectsPackageName());
	}

	/**
	 * Each prefix is prepended verbatim, so a package prefix needs its trailing dot; the default
	 * empty prefix leaves class names unchanged.
	 */
	protected String objectsPackageName() {
		return "";
	}

	protected void afterLoad(List<E> loadedObjs) {
		for(E obj : loadedObjs)
			obj.afterLoad();
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean value) {
		paused = value;
	}

	/**
	 * Removes a single object.
	 * @param obj the object to remove
	 */
	protected void removeObj(E obj) {
		// Unlike delete, this neither marks the entity dead nor calls its hooks; it only detaches
		// it from both collections and notifies the map.
		tryRemoveObjId(obj);
		Objects.remove(obj);
		onRemoved(obj);
	}

	protected boolean tryRemoveObjId(E obj) {
		int id = obj.getID();
		if(id == BaseEntity.ID_NONE || id == BaseEntity.ID_UNASSIGNED)
			return false;
		E curObj = objByID.get(id);
		// Identity check: when setID has already given this ID to another entity, that entity's
		// entry is left alone.
		if(curObj == obj) {
			objByID.remove(id);
			return true;
		}
		return false;
	}

	protected void addObj(E obj) {
		// Attaches, registers the ID and calls onAdded without running the entity's init, so its
		// handles stay unresolved.
		onObjCreated(obj);
		obj.setID(obj.getID());
		onAdded(obj);
	}

	public void removeAll() {
		// Forced deletes skip each entity's onRemoving and onRemoved; the map gets a single
		// onAllRemoved instead.
		for(E obj : Objects) {
			if(obj.exists())
				obj.deleteForced();
		}
		objByID.clear();
		Objects.clear();
		onAllRemoved();
	}

	public Map<Integer, E> getObjsByID() {
		return objByID;
	}

	/**
	 * Scans forward from nextID for an ID without an entry and throws if a full wrap-around
	 * reaches the start again. Example: with nextID 4 and IDs 5 and 6 taken, it returns 7 and
	 * leaves nextID at 7.
	 */
	protected int getNewObjID(E obj) {
		int startId = nextID;
		for(;;) {
			int id = getNextPossibleObjID();
			if(id == startId)
				throw new RuntimeException("No more free entity IDs");
			else if(objByID.get(id) == null)
				return id;
		}
	}

	protected int getNextPossibleObjID() {
		if(nextID == Integer.MAX_VALUE)
			nextID = Integer.MIN_VALUE;
		else
			nextID++;
		// Wraps from MAX_VALUE to MIN_VALUE and skips -10..-1, so ID_UNASSIGNED and ID_NONE are
		// never produced; for example, -11 increments to -10, which becomes 0.
		if(nextID >= -10 && nextID < 0)
			nextID = 0;
		return nextID;
	}

	/**
	 * Creates an instance of an object class.
	 * @param clazz instance's class
	 * @return instance of clazz
	 */
	public <T extends E> T createObj(Class<? extends T> clazz) {
		try {
			@SuppressWarnings("unchecked")
			T obj = (T)Misc.notNull(clazz).getDeclaredConstructor().newInstance();
			// The object joins Objects and gets its map immediately but has no registered ID until
			// it is spawned.
			onObjCreated(obj);
			return obj;
		}
		catch(InstantiationException | IllegalAccessException
				| InvocationTargetException | NoSuchMethodException e) {
			throw new WrapException("Could not create " + clazz.getName(), e);
		}
	}

	public <T extends E> T createObj(String className) throws MapLoadException {
		try {
			// A missing class becomes a checked MapLoadException here, while createObjForce wraps
			// the same failure unchecked.
			return createObj(getObjClass(className));
		}
		catch(ClassNotFoundException e) {
			throw new MapLoadException(
					"Object class '" + className + "' not found",
					e);
		}
	}

	public <T extends E> T createObjForce(String className) {
		try {
			return createObj(getObjClass(className));
		}
		catch(ClassNotFoundException e) {
			throw new WrapException(
					"Object class '" + className + "' not found",
					e);
		}
	}

	/**
	 * Returns the class for an object.
	 * @param className object class' name
	 * @return class for the object
	 */
	@SuppressWarnings("unchecked")
	public <T> Class<T> getObjClass(String className) throws ClassNotFoundException {
		ClassNotFoundException firstException = null;
		for(String basePath : objectsBasePackages) {
			try {
				Class<T> clazz = (Class<T>) Class.forName(basePath + className);
				// An abstract match counts as a failure and moves on to the next prefix. It always
				// overwrites the stored exception, whereas a not-found only fills an empty slot,
				// so callers see the last abstract error if any, else the first not-found.
				if (Modifier.isAbstract(clazz.getModifiers()))
					firstException = new ClassNotFoundException("'" + className + "' is abstract");
				else
					return clazz;
			}
			catch (ClassNotFoundException e) {
				if (firstException == null)
					firstException = e;
			}
		}
		// Only an empty prefix list leaves firstException null.
		if(firstException == null)
			throw new ClassNotFoundException("No base packages defined");
		else
			throw firstException;
	}

	protected void onObjCreated(E obj) {
		Objects.add(obj);
		// The unchecked cast relies on subclasses binding M to their own type; setMap also fires
		// the entity's onCreated.
		obj.setMap((M)this);
	}

	public void startTick() {
		sw_startTick = Stopwatch.start();
		preTickObjects();
	}

	public void performTick() {
		startTick();
		tick();
		endTick();
	}

	public void tick() {
		if(paused)
			doPauseTick();
		else
			doTick();
	}

	protected void endTickMeasurement() {
		ms_Tick = Stopwatch.getMillis(sw_startTick);
	}

	public void endTick() {
		// The frame hook gets 0 with Interpolate on and 1 with it off.
		onFrame(Interpolate ? 0 : 1);
		endTickMeasurement();
	}

	protected void doTick() {
		tickObjects();
	}

	protected void doPauseTick() {
	}

	protected void preTickObjects() {
		// Process objects
		TempCache.clear();
		// Size is reread on every pass, so entities added during preTick are processed in the same
		// pass; for IPos2DEntity the default afterPreTick snapshots the pose and zeroes its
		// deltas.
		for(int i = 0; i < Objects.size(); i++) {
			E e = Objects.get(i);
			if(e.exists()) {
				e.preTick();
				e.afterPreTick();
			}
		}
	}

	protected void tickObjects() {
		// Deleted entities are pruned here rather than at delete time. A removal shifts later
		// elements down, so i steps back to revisit the slot; entities added during tick are still
		// ticked this pass.
		for(int i = 0; i < Objects.size(); i++) {
			E e = Objects.get(i);
			if(e.exists())
				e.tick();
			else {
				Objects.remove(i);
				i--;
				onRemoved(e);
			}
		}
	}

	public void onFrame(double delta) {
		// Size is captured once, so entities created inside onFrame wait until the next frame.
		int iC = Objects.size();
		for(int i = 0; i < iC; i++) {
			E obj = Objects.get(i);
			if(obj.exists()) {
				obj.onFrame(delta);
				obj.afterOnFrame(delta);
			}
		}
	}

	@Override
	public final Handleable tryFindObject(int id) {
		return tryGetObjByID(id);
	}

	public <X extends E> X tryGetObjByID(int id) {
		// The cast is unchecked, so a wrong X fails with ClassCastException at the caller's
		// assignment; a deleted entity still in objByID reads as absent.
		X obj = (X) objByID.get(id);
		if(obj != null && !obj.exists())
			return null;
		return obj;
	}

	public <X extends E> X tryGetObjByID(int id, Class<X> clazz) {
		E obj = objByID.get(id);
		// isInstance(null) is false, so a missing ID also yields null.
		if((obj != null && !obj.exists()) || !clazz.isInstance(obj))
			return null;
		return clazz.cast(obj);
	}

	public <X extends E> X getObjByID(int id, Class<X> clazz) {
		E obj = objByID.get(id);
		// Three distinct failures are reported (absent, deleted, wrong type), each naming the
		// expected class.
		if(obj == null)
			throw new IllegalStateException("Id '" + id + "' (must be " + clazz.getSimpleName() + ") not found");
		if(!obj.exists())
			throw new IllegalStateException("Id '" + id + "' (must be " + clazz.getSimpleName() + ", is " + Misc.getClassName(obj) + ") found, but was deleted");
		if(!clazz.isInstance(obj))
			throw new IllegalStateException("Id '" + id + "' (must be " + clazz.getSimpleName() + ") found, but is " + Misc.getClassName(obj));
		return clazz.cast(obj);
	}

	public <P extends E> Iterable<P> enumerate(List<P> objs) {
		return _enumerate(objs);
	}

	public <P extends E> Iterable<P> enumerate(List<P> objs, Predicate<P> predicate) {
		// exists() is tested first, so the caller's predicate only ever sees live entities.
		return _enumerate(objs, x -> x.exists() && predicate.test(x));
	}

	public Iterable<E> enumerateObjs() {
		return enumerate(Objects);
	}

	public Iterable<E> enumerateObjs(Predicate<E> predicate) {
		return enumerate(Objects, predicate);
	}

	public <O extends E> Iterable<O> enumerateObjs(Class<O> clazz) {
		return enumerateObjs(clazz, x -> true);
	}

	public <O extends E> Iterable<O> enumerateObjs(Class<O> clazz, Predicate<O> predicate) {
		return enumerateObjs(Objects, clazz, predicate);
	}

	public <O extends E> Iterable<O> enumerateObjs(List<O> objs, Predicate<O> predicate) {
		return MiscLINQ.iter(streamObjs(objs, predicate));
	}

	public <O extends R, R extends E> Iterable<O> enumerateObjs(List<R> objs, Class<O> clazz) {
		return MiscLINQ.iter(streamObjs(objs, clazz));
	}

	public <O extends R, R extends E> Iterable<O> enumerateObjs(List<R> objs, Class<O> clazz, Predicate<O> predicate) {
		return MiscLINQ.iter(StreamSupport.stream(_enumerate(objs).spliterator(), false)
				.filter(clazz::isInstance)
				.map(clazz::cast)
				.filter(predicate)
		);
	}

	public <O extends R, R extends E> Stream<O> streamObjs(List<R> objs, Class<O> clazz) {
		return StreamSupport.stream(_enumerate(objs).spliterator(), false)
				.filter(clazz::isInstance)
				.map(clazz::cast);
	}

	public <O extends E> Stream<O> streamObjs(List<O> objs, Predicate<O> predicate) {
		return StreamSupport.stream(_enumerate(objs).spliterator(), false)
				.filter(predicate);
	}
	public Stream<E> streamObjs() {
		return streamObjs(Objects);
	}

	public Stream<E> streamObjs(List<E> objs) {
		return StreamSupport.stream(_enumerate(objs).spliterator(), false);
	}

	public <O extends E> Stream<O> streamObjs(Class<O> clazz) {
		return streamObjs(clazz, x -> true);
	}

	public <O extends E> Stream<O> streamObjs(Class<O> clazz, Predicate<O> predicate) {
		return streamObjs(Objects, clazz, predicate);
	}

	public <O extends R, R extends E> Stream<O> streamObjs(List<R> objs, Class<O> clazz, Predicate<O> predicate) {
		return StreamSupport.stream(_enumerate(objs).spliterator(), false)
				.filter(clazz::isInstance)
				.map(clazz::cast)
				.filter(predicate);
	}

	/**
	 * Every enumerate and stream overload ends here, so deleted entities are dropped before any
	 * type test or caller predicate.
	 */
	private <P extends E> Iterable<P> _enumerate(List<P> objs) {
		return _enumerate(objs, BaseEntity::exists);
	}

	private <P extends E> Iterable<P> _enumerate(List<P> objs, Predicate<P> predicate) {
		return SkippingListIterator.createIterable(objs, predicate);
	}
}
