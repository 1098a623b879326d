package jp.co.oblato.monsterstrike;

/**
 * Base of the per-region settings; RegionCallback holds this build's values.
 */
public abstract class RegionCallbackBase {
}
