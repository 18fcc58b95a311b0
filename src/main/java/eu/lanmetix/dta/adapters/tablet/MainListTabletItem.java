/*
 * Holds the resource ids for one main-list row: a string for its title and two drawables, one
 * shown normally and one shown while the row is selected. Only the selected drawable can be
 * changed after construction.
 */
package eu.lanmetix.dta.adapters.tablet;

public class MainListTabletItem
{
    private final int mTextResource;
    private final int mDrawableResource;
    private int mDrawableResourceSelected;

    public MainListTabletItem(int textResource, int drawableResource, int drawableResourceSelected)
    {
        mTextResource = textResource;
        mDrawableResource = drawableResource;
        mDrawableResourceSelected = drawableResourceSelected;
    }

    public int getTextResource()
    {
        return mTextResource;
    }

    public int getDrawableResource()
    {
        return mDrawableResource;
    }

    public int getDrawableResourceSelected()
    {
        return mDrawableResourceSelected;
    }

    public void setDrawableResourceSelected(int drawableResourceSelected)
    {
        mDrawableResourceSelected = drawableResourceSelected;
    }
}
