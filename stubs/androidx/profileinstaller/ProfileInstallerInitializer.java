// Stand-in for the profile installer's startup initializer: the target that TaskRunnable kind 14 schedules for.
package androidx.profileinstaller;

/**
 * Empty here, unlike the profile installer's class, which implements the startup Initializer with
 * create and dependencies.
 */
public class ProfileInstallerInitializer {
}
