package com.bellavio.helpers.ui.awt;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * Transparent wrapper whose size can be fixed in either dimension with setOverrideSize, so layouts
 * that honour maximum sizes (such as BoxLayout) do not stretch it there; the other dimension is
 * left to the child. Every component in it is laid out over the whole inner area, so a component
 * added later, e.g. a background, covers the child and is painted beneath it.
 */
public class UnexpandingPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final Component content;
	/** Null keeps the child's own size for that dimension. */
	private Integer overrideWidth, overrideHeight;

	public UnexpandingPanel(Component content) {
		super(null);
		this.content = content;
		setOpaque(false);
		add(content);
	}

	public UnexpandingPanel(Component content, int width, int height) {
		this(content);
		setOverrideSize(width, height);
	}

	/**
	 * Fixes the panel's size; null keeps the child's preferred size for that dimension. The
	 * overridden size is the preferred, minimum and maximum size at once.
	 */
	public void setOverrideSize(Integer width, Integer height) {
		overrideWidth = width;
		overrideHeight = height;
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		return applyOverride(content.getPreferredSize());
	}

	@Override
	public Dimension getMinimumSize() {
		if (isMinimumSizeSet())
			return super.getMinimumSize();
		return applyOverride(content.getMinimumSize());
	}

	/** An overridden dimension is also the maximum; the other one is the child's maximum. */
	@Override
	public Dimension getMaximumSize() {
		if (isMaximumSizeSet())
			return super.getMaximumSize();
		return applyOverride(content.getMaximumSize());
	}

	/** Adds the insets to the child's size, then replaces the overridden dimensions. */
	private Dimension applyOverride(Dimension contentSize) {
		Insets insets = getInsets();
		return new Dimension(
				overrideWidth != null ? overrideWidth : contentSize.width + insets.left + insets.right,
				overrideHeight != null ? overrideHeight : contentSize.height + insets.top + insets.bottom);
	}

	@Override
	public void doLayout() {
		Insets insets = getInsets();
		int w = Math.max(0, getWidth() - insets.left - insets.right);
		int h = Math.max(0, getHeight() - insets.top - insets.bottom);
		for (Component c : getComponents())
			c.setBounds(insets.left, insets.top, w, h);
	}

	/** Children overlap once more than one is added, so Swing must paint them all. */
	@Override
	public boolean isOptimizedDrawingEnabled() {
		return getComponentCount() <= 1;
	}
}
