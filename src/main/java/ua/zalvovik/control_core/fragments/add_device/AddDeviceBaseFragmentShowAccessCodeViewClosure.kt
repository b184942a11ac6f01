/*
 * Acts as the access-code confirmation handler. It removes the code fragment if it is still
 * attached, stores the entered code on the base fragment, then calls its commit.
 */
package ua.zalvovik.control_core.fragments.add_device

internal class AddDeviceBaseFragmentShowAccessCodeViewClosure(
    private val accessCodeFragment: AddDeviceAccessCodeFragment,
    private val baseFragment: AddDeviceBaseFragment
) : (String) -> Unit {
    override fun invoke(code: String) {
        if (accessCodeFragment.isAdded)
            baseFragment.parentFragmentManager.beginTransaction()
                .remove(accessCodeFragment)
                .apply { commit() }
        baseFragment.accessCode = code
        baseFragment.commit()
    }
}
