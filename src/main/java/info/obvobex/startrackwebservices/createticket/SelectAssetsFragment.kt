/*
 * Shows a full-screen dialog listing the assets in the application's fsUpdateList, lets the user
 * toggle which are selected, and hands the chosen ones to the hosting activity. Preselected assets
 * arrive in the arguments bundle and mark matching rows as selected when the view is created. The
 * fragment and its adapter share one list of SelectableAsset objects, so a selection made while a
 * search hides other rows stays in that list. The toolbar subtitle shows the selected count
 * against the total, and the Next action reports the selected assets before dismissing.
 */
package info.obvobex.startrackwebservices.createticket

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import info.obvobex.startrackwebservices.R
import info.obvobex.startrackwebservices.app.StartrackApp
import info.obvobex.startrackwebservices.models.AssetModel
import info.obvobex.startrackwebservices.util.images.IconUtils

class SelectAssetsFragment : DialogFragment() {
  companion object {
    private const val EXTRA_ASSETS = "extra_assets"
    /**
     * The bundle is always created, but the list is stored only when non-empty, so null and empty
     * input both read back as no preselection.
     */
    fun newInstance(assets: List<AssetModel>?): SelectAssetsFragment {
      return SelectAssetsFragment()
        .apply {
          arguments = Bundle()
          if (!assets.isNullOrEmpty()) {
            arguments!!.putParcelableArrayList(EXTRA_ASSETS, ArrayList(assets))
          }
        }
    }
  }

  interface AssetsSelectedCallback {
    fun onAssetsSelected(assets: List<AssetModel>)
  }

  /**
   * Built in onViewCreated; the subtitle, adapter and callback all read it, so none of them may
   * run before it is assigned.
   */
  private lateinit var assetList: List<SelectableAsset>

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setStyle(STYLE_NORMAL, R.style.AnimDialog)   //  Set Dialog Style
  }

  /**
   * Window settings go here because the dialog window exists by onStart; a transparent background
   * with MATCH_PARENT size makes the dialog fill the screen.
   */
  override fun onStart() {
    super.onStart()
    dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    dialog?.window?.setLayout(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
  }

  private var assetsSelectedCallback: AssetsSelectedCallback? = null
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // The result is delivered only if the hosting activity implements AssetsSelectedCallback;
    // otherwise Next just dismisses.
    val activity = requireActivity()
    if (activity is AssetsSelectedCallback)
      assetsSelectedCallback = activity

    return inflater.inflate(R.layout.select_assets_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    val preSelected = requireArguments().getParcelableArrayList<AssetModel>(EXTRA_ASSETS)
    val app = requireContext().applicationContext as StartrackApp
    // A row starts selected when the preselected list contains an equal AssetModel.
    assetList = app.fsUpdateList.map { SelectableAsset(it, preSelected?.contains(it) ?: false) }

    setSubtitleCount(preSelected?.size ?: 0)

    // Created after assetList is assigned because the adapter copies it into filteredAssets at
    // construction.
    val assetsAdapter = SelectableAssetsAdapter { selectCount -> setSubtitleCount(selectCount) }

    requireView().findViewById<RecyclerView>(R.id.assets_recyclerview).apply {
      adapter = assetsAdapter
    }

    requireView().findViewById<Toolbar>(R.id.toolbar).apply {
      setNavigationOnClickListener {
        dismiss()
      }
      setOnMenuItemClickListener { menuItem ->
        if (menuItem.itemId == R.id.action_next) {
          callback()
          dismiss()
        }
        true
      }
      // The menu must be inflated before the search item can be looked up in it.
      inflateMenu(R.menu.select_assets_menu)
      val searchItem = menu.findItem(R.id.action_search)
      val searchView = searchItem.actionView as SearchView?
      // listening to search query text change
      searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
          return true
        }

        override fun onQueryTextChange(query: String?): Boolean {
          // filter recycler view when query text changes
          assetsAdapter.filter(query)
          return true
        }
      })
    }
  }

  private fun setSubtitleCount(selectCount: Int) {
    requireView().findViewById<Toolbar>(R.id.toolbar).subtitle = getString(
      R.string.n_selected_from_m,
      selectCount,
      assetList.size
    )
  }

  private fun callback() {
    // Filters the full list rather than the search results, so selections hidden by a query are
    // still returned.
    assetsSelectedCallback?.onAssetsSelected(assetList.filter { it.selected }.map { it.asset })
  }

  inner class SelectableAssetsAdapter(
    val selectCountCallback: (Int) -> Unit
  ) : RecyclerView.Adapter<SelectableAssetsAdapter.ViewHolder>() {
    /**
     * Holds the same objects as assetList, so toggling a filtered row updates the shared
     * selection.
     */
    private var filteredAssets: List<SelectableAsset> = assetList

    fun filter(text: String?) {
      val oldList = filteredAssets
      // Matching ignores case: the query "pump" keeps an asset described "Water Pump", and a null
      // or blank query restores every asset.
      val newList =
        if (text.isNullOrBlank())
          assetList
        else
          assetList.filter { it.asset.description.contains(text, true) }
      val diffs = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
          return oldList.size
        }

        override fun getNewListSize(): Int {
          return newList.size
        }

        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
          // Rows are identified by asset id and are redrawn only when their selected flag differs.
          return oldList[oldItemPosition].asset.id == newList[newItemPosition].asset.id
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
          return oldList[oldItemPosition].selected == newList[newItemPosition].selected
        }
      })
      filteredAssets = newList
      diffs.dispatchUpdatesTo(this@SelectableAssetsAdapter)
    }

    override fun getItemCount(): Int {
      return filteredAssets.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
      val itemView = LayoutInflater.from(parent.context)
        .inflate(R.layout.selectable_asset_item_layout, parent, false)
      return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
      val item = filteredAssets[position]
      val asset = item.asset

      holder.name.text = asset.description
      holder.icon.setImageResource(IconUtils.getAssetIcon(asset.type))
      holder.selectedIndicator.visibility = if (item.selected) View.VISIBLE else View.GONE
      holder.view.setOnClickListener {
        // The next state is the inverse of what the row currently shows.
        val newState = holder.selectedIndicator.visibility != View.VISIBLE
        item.selected = newState
        holder.selectedIndicator.visibility = if (newState) View.VISIBLE else View.GONE
        // Counts over the whole list, so selections hidden by the filter stay in the subtitle
        // total.
        selectCountCallback(assetList.count { it.selected })
      }
    }

    /**
     * Looks up the row views once so that binding can reuse them.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
      val name: TextView
      val icon: ImageView
      val selectedIndicator: ImageView

      init {
        name = view.findViewById(R.id.asset_name)
        icon = view.findViewById(R.id.asset_icon)
        selectedIndicator = view.findViewById(R.id.asset_selected)
      }
    }

  }

}
