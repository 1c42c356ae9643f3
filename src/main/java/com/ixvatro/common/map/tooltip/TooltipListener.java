package com.ixvatro.common.map.tooltip;

/**
 * Is told when a tooltip on the map opens and when it is clicked.
 */
public interface TooltipListener {

	public void onTooltipClicked(Tooltip tooltip);

	public void onTooltipOpened(Tooltip tooltip);
}
