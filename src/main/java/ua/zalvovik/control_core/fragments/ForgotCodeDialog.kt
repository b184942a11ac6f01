/*
 * Shows a full-screen dialog of help topics about access codes, where each topic can expand into a
 * nested list of steps. When the view is created, the help message gets a cut-corner background,
 * the topic list is built from string resources, and the back button dismisses the dialog.
 * HelpAdapter keeps at most one topic expanded: a header click passes the topic back through a
 * lambda, the adapter swaps its expanded reference and rebinds every row. Each expanded row gets a
 * new SubHelpAdapter over that topic's steps. The outer list and every nested list use the same
 * 16dp vertical spacing decoration from the companion.
 */
package ua.zalvovik.control_core.fragments

import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import ua.zalvovik.control_core.R
import ua.zalvovik.control_core.views.VerticalSpaceItemDecoration

class ForgotCodeDialog : DialogFragment(R.layout.dialog_forgot_code) {

    companion object {
        const val TAG: String = "forgot_code_dialog"
        /**
         * Parsed once when the companion is initialised, then passed to applyCutCornerBackground
         * in place of its default green_light color.
         */
        private val HELP_MESSAGE_BACKGROUND_COLOR = Color.parseColor("#3D483E")

        /**
         * Converts 16dp to pixels with the given display metrics, and toInt drops any fraction;
         * for example, a density of 2.625 gives 16 × 2.625 = 42 px.
         */
        private fun createVerticalItemDecoration(resources: Resources): RecyclerView.ItemDecoration {
            val verticalSpacePx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16F, resources.displayMetrics
            )
            return VerticalSpaceItemDecoration(verticalSpacePx.toInt())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run here, before the dialog is created, so the window takes a theme
        // without a title bar instead of the default dialog theme.
        setStyle(STYLE_NORMAL, android.R.style.Theme_NoTitleBar)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.help_message).apply {
            // Only the color is overridden; the cut radius keeps its 15dp default.
            applyCutCornerBackground(color = HELP_MESSAGE_BACKGROUND_COLOR)
        }
        initHelpList(view.findViewById(R.id.recycler_view))

        view.findViewById<View>(R.id.back_press_btn).setOnClickListener { dismiss() }
    }

    private fun initHelpList(recyclerView: RecyclerView) {
        // A vertical list that is not reversed, so topics appear in the order createHelpItems
        // returns them.
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        recyclerView.adapter = HelpAdapter(createHelpItems())
        recyclerView.addItemDecoration(createVerticalItemDecoration(resources))
    }

    /**
     * Reads every text through getString, so the fragment must be attached and the text follows
     * the current locale. The first topic has no hints, and its steps have empty titles, which
     * SubHelpVH hides.
     */
    private fun createHelpItems(): List<HelpItem> {
        return listOf(
            HelpItem(
                title = "${getString(R.string.access_to_object_blocked)}",
                items = listOf(
                    HelpItem.SubItem("", "${getString(R.string.access_to_object_blocked_submsg_1)}"),
                    HelpItem.SubItem("", "${getString(R.string.access_to_object_blocked_submsg_2)}")
                )
            ),
            HelpItem(
                title = "${getString(R.string.change_own_access_code)}",
                topHint = "${getString(R.string.change_own_access_code_top_hint)}",
                items = listOf(
                    HelpItem.SubItem(
                        title = "${getString(R.string.using_control_nova)}",
                        subtitle = "${getString(R.string.change_own_access_code_by_control)}"
                    ),
                    HelpItem.SubItem(
                        title = "${getString(R.string.using_security_keyboard)}",
                        subtitle = "${getString(R.string.change_own_access_code_by_keyboard)}"
                    ),
                    HelpItem.SubItem(
                        title = "${getString(R.string.using_security_led_keyboard)}",
                        subtitle = "${getString(R.string.change_own_access_code_by_led_keyboard)}"
                    )
                )
            ),
            HelpItem(
                title = "${getString(R.string.change_another_user_access_code)}",
                topHint = "${getString(R.string.change_another_user_access_code_top_hint)}",
                bottomHint = "${getString(R.string.change_another_user_access_code_bottom_hint)}",
                items = listOf(
                    HelpItem.SubItem(
                        title = "${getString(R.string.using_control_nova)}",
                        subtitle = "${getString(R.string.change_another_user_access_code_by_control)}"
                    ),
                    HelpItem.SubItem(
                        title = "${getString(R.string.using_security_keyboard)}",
                        subtitle = "${getString(R.string.change_another_user_access_code_by_keyboard)}"
                    )
                )
            ),
        )
    }


    /**
     * The defaults are evaluated at the call: the radius uses this view's display metrics, and the
     * default color needs the fragment's context. All four corners are cut diagonally by the
     * radius; at density 2.0 the 15dp default is 30 px.
     */
    private fun View.applyCutCornerBackground(
        radius: Float = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 15F, resources.displayMetrics
        ),
        @ColorInt color: Int = ContextCompat.getColor(requireContext(), R.color.green_light),
    ) {
        // Inside also, this is still the receiver view, so the new drawable, filled with the same
        // color for every state, becomes that view's background.
        ShapeAppearanceModel().toBuilder()
            .setAllCorners(CornerFamily.CUT, radius).build().also { shapeAppearanceModel ->
                MaterialShapeDrawable(shapeAppearanceModel).apply {
                    fillColor = ColorStateList.valueOf(color)
                }.also { ViewCompat.setBackground(this, it) }
            }
    }


    /**
     * As a data class, equality compares field values, and HelpAdapter uses that equality to
     * decide which topic is expanded; empty hints mean the hint views stay hidden.
     */
    private data class HelpItem(
        val title: String,
        val items: List<SubItem>,
        val topHint: String = "",
        val bottomHint: String = "",
    ) {
        data class SubItem(val title: String, val subtitle: String)
    }

    private class HelpAdapter(private val items: List<HelpItem>) :
        RecyclerView.Adapter<HelpAdapter.HelpVH>() {

        /**
         * Null means every topic is collapsed; holding a single reference keeps at most one topic
         * expanded at a time.
         */
        private var expendedItem: HelpItem? = null

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpVH {
            return HelpVH(
                view = LayoutInflater.from(parent.context).inflate(R.layout.forgot_code_item, parent, false),
                onClick = {
                    // Clicking the expanded item collapses it, otherwise it becomes the expanded one
                    expendedItem = if (expendedItem == it) null else it
                    notifyDataSetChanged()
                }
            )
        }

        /**
         * Because the click handler calls notifyDataSetChanged, every visible row is bound again.
         * If topic 1 is expanded and topic 2 is clicked, expendedItem becomes topic 2, so topic 1
         * rebinds with a plus icon and a hidden container.
         */
        override fun onBindViewHolder(holder: HelpVH, position: Int) {
            val item = items[position]
            holder.bind(item, isExpanded = item == expendedItem)
        }

        override fun getItemCount(): Int = items.size

        class HelpVH(view: View, private val onClick: (HelpItem) -> Unit) :
            RecyclerView.ViewHolder(view) {

            private val header: View = view.findViewById(R.id.header)
            private val titleView: TextView = view.findViewById(R.id.title)
            private val expandIcon: ImageView = view.findViewById(R.id.expand_icon)

            private val expandedContainer: View = view.findViewById(R.id.expanded_container)
            private val topHintView: TextView = view.findViewById(R.id.expanded_top_hint)
            private val bottomHintView: TextView = view.findViewById(R.id.expanded_bottom_hint)

            private val recyclerView: RecyclerView = view.findViewById(R.id.expanded_recycler_view)

            /**
             * The layout manager and decoration are set once per holder, so rebinding never stacks
             * extra spacing; bind only swaps the adapter.
             */
            init {
                recyclerView.layoutManager =
                    LinearLayoutManager(view.context, RecyclerView.VERTICAL, false)
                recyclerView.addItemDecoration(createVerticalItemDecoration(view.resources))
            }

            fun bind(item: HelpItem, isExpanded: Boolean) {
                // The listener is set again on every bind, so after the holder is recycled, a
                // click reports the topic now shown rather than an earlier one.
                header.setOnClickListener { onClick(item) }

                titleView.text = item.title
                titleView.isVisible = item.title.isNotEmpty()

                expandIcon.setImageResource(if (isExpanded) R.drawable.ic_minus else R.drawable.ic_plus)
                expandedContainer.isVisible = isExpanded

                // When the row is collapsed, the hints and nested adapter keep their old values,
                // but the hidden container keeps them out of view.
                if (isExpanded) {
                    topHintView.text = item.topHint
                    topHintView.isVisible = item.topHint.isNotEmpty()

                    bottomHintView.text = item.bottomHint
                    bottomHintView.isVisible = item.bottomHint.isNotEmpty()

                    // A new adapter is created on each expanded bind, because the holder may now
                    // show a different topic's steps.
                    recyclerView.adapter = SubHelpAdapter(item.items)
                }
            }
        }
    }

    private class SubHelpAdapter(private val items: List<HelpItem.SubItem>) :
        RecyclerView.Adapter<SubHelpAdapter.SubHelpVH>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubHelpVH {
            return SubHelpVH(
                LayoutInflater.from(parent.context).inflate(R.layout.forgot_code_sub_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: SubHelpVH, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        class SubHelpVH(view: View) : RecyclerView.ViewHolder(view) {

            private val titleView: TextView = view.findViewById(R.id.title)
            private val subtitleView: TextView = view.findViewById(R.id.subtitle)

            fun bind(item: HelpItem.SubItem) {
                titleView.text = item.title
                // An empty title, as in the first topic's steps, is hidden so only the subtitle
                // shows; the subtitle is always visible.
                titleView.isVisible = item.title.isNotEmpty()

                subtitleView.text = item.subtitle
            }
        }
    }
}
