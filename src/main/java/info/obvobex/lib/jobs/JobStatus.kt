/*
 * Describes a job status as a Parcelable, carrying its workflow role, display color, order index
 * and lists of job type ids and user group ids. writeToParcel and CREATOR.createFromParcel must
 * handle fields in the same order, with length-prefixed id lists and a presence flag ahead of the
 * nullable userGroupIds. The companion also builds three built-in statuses from string resources,
 * one per workflow role. The role predicates classify any status by that integer.
 */
package info.obvobex.lib.jobs

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

data class JobStatus(
    val id: Long,
    val name: String,
    val color: String,
    val workflowRole: Int,
    val index: Int,
    val jobTypeIds: List<Long> = emptyList(),
    var userGroupIds: List<Long>? = emptyList(),
) : Parcelable {
    /**
     * This is not a constructor parameter, so it is left out of equals, hashCode, copy and the
     * parcel; a status read back from a parcel is always selectable again.
     */
    var isSelectable: Boolean = true

    companion object {
        /**
         * These are the role codes stored in workflowRole; the predicates below compare against
         * exactly these three values, so any other integer matches none of them.
         */
        const val PENDING_ROLE = 0
        const val COMPLETED_ROLE = 1
        const val CANCELLED_ROLE = 2

        @JvmField
        val CREATOR = object : Parcelable.Creator<JobStatus> {
            override fun createFromParcel(source: Parcel): JobStatus {
                return JobStatus(
                    source.readLong(),
                    source.readString()!!,
                    source.readString()!!,
                    source.readInt(),
                    source.readInt(),
                    source.let {
                        // Reads the count written before the ids, then that many longs; for
                        // example, ids [4, 9] arrive as 2, 4, 9.
                        val size = it.readInt()
                        ArrayList<Long>(size).apply { repeat(size) { _ -> add(it.readLong()) } }
                    },
                    source.let {
                        // A zero flag means userGroupIds was null when written, so no size
                        // follows; otherwise the size and ids follow, as for jobTypeIds.
                        val isPresent = it.readInt() != 0
                        if (!isPresent) null
                        else {
                            val size = it.readInt()
                            ArrayList<Long>(size).apply { repeat(size) { _ -> add(it.readLong()) } }
                        }
                    },
                )
            }

            override fun newArray(size: Int): Array<JobStatus?> = arrayOfNulls(size)
        }

        /**
         * Name and color come from the given context's string resources; both lists keep their
         * empty, non-null defaults.
         */
        fun pending(context: Context) = JobStatus(
            id = 0,
            name = context.getString(R.string.pending_singular),
            color = context.getString(R.string.pending_yellow_str),
            workflowRole = PENDING_ROLE,
            index = 0,
        )

        fun completed(context: Context) = JobStatus(
            id = 1,
            name = context.getString(R.string.completed_f),
            color = context.getString(R.string.completed_green_str),
            workflowRole = COMPLETED_ROLE,
            index = 1,
        )

        fun cancelled(context: Context) = JobStatus(
            id = 2,
            name = context.getString(R.string.cancelled_f),
            color = context.getString(R.string.cancelled_gray_str),
            workflowRole = CANCELLED_ROLE,
            index = 2,
        )
    }

    /**
     * A status ends the workflow when its role is completion or cancellation; pending and unknown
     * roles do not.
     */
    fun isEndWorkFlow() = isCompletionWorkFlow() || isCancellationWorkFlow()
    fun isCompletionWorkFlow() = workflowRole == COMPLETED_ROLE
    fun isCancellationWorkFlow() = workflowRole == CANCELLED_ROLE
    fun isPendingWorkFlow() = workflowRole == PENDING_ROLE

    override fun describeContents(): Int = 0
    /**
     * The field order here must match createFromParcel exactly; isSelectable is not written.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeLong(id)
            writeString(name)
            writeString(color)
            writeInt(workflowRole)
            writeInt(index)
            writeInt(jobTypeIds.size)
            jobTypeIds.forEach(::writeLong)
            // A null list writes only a 0 flag, while an empty list writes 1 then size 0, so null
            // and empty stay distinct after the round trip.
            if (userGroupIds == null) writeInt(0) else {
                writeInt(1)
                writeInt(userGroupIds!!.size)
                userGroupIds!!.forEach(::writeLong)
            }
        }
    }

    /**
     * Overrides the generated toString so it also shows isSelectable, which the data class omits
     * because it is outside the constructor.
     */
    override fun toString() = "JobStatus(" +
            "id=$id," +
            " name='$name'," +
            " color='$color'," +
            " workflowRole=$workflowRole," +
            " index=$index," +
            " jobTypeIds=$jobTypeIds," +
            " userGroupIds=$userGroupIds," +
            " isSelectable=$isSelectable" +
            ")"
}
