/*
 * Entity that owns one Transform2D, supplying the state behind IPos2DEntity's default methods.
 */
package com.bellavio.io2d.entitysystem;

public abstract class Pos2DEntity<M extends BaseMap<? extends BaseEntity<M>, M>> extends BaseEntity<M> implements IPos2DEntity {
	protected final Transform2D _transform = new Transform2D();

	@Override
	public Transform2D getTransform() {
		return _transform;
	}
}
