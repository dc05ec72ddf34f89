/*
 * Gives a tile's exploration status by flat index; Always builds a source that answers one fixed
 * status for every index.
 */
package com.bellavio.iogame.tilebased;

public interface ITileVisibility
{
	ExplorationStatus getStatus(int index);



	static ITileVisibility Always(ExplorationStatus result)
	{
		return new ITileVisibility()
		{
			@Override
			public ExplorationStatus getStatus(int index)
			{
				return result;
			}
		};
	}

	ITileVisibility AlwaysVisible = Always(ExplorationStatus.VISIBLE);
}
