/*
 * Keeps a map from each stream to the RendererView showing it and places those views inside a
 * VideoLayout. The local view goes to the layout's local slot, and remote views go into
 * RendererGrid containers inside the layout's remote view. addViewPair picks a view type from the
 * stream, then chooses a grid from the current grid count and grid types. removeViewPair finds the
 * view by uuid, detaches it, drops empty grids, and enlarges the local view once no grid remains.
 * The status and name setters look views up through the map and ignore streams that have none.
 */
package api;

import android.text.TextUtils;

import api.util.StreamUtil;
import api.view.RendererGrid;
import api.view.RendererView;
import api.view.VideoLayout;

import com.mideto.base.json.JsonUtils;
import com.mideto.base.log.LogManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.EglBase;

import owt.base.RemoteStream;
import owt.base.Stream;

public class ViewOrganizer {
    private static final String TAG = ViewOrganizer.class.getSimpleName();

    /**
     * A pair is stored only for the local view or for a remote view that was actually placed in a
     * grid. getViewPairs returns this same instance, so callers iterate and mutate it directly.
     */
    private final Map<Stream, RendererView> viewPairs = new ConcurrentHashMap<>();
    private final EglBase rootEglBase;
    private final VideoLayout mVideoLayout;


    public ViewOrganizer(VideoLayout videoLayout, EglBase eglBase) {
        mVideoLayout = videoLayout;
        this.rootEglBase = eglBase;
    }


    public Map<Stream, RendererView> getViewPairs() {
        return viewPairs;
    }

    /**
     * audioMute and videoMute are muted flags passed straight to the view's badges.
     */
    public void addViewPair(Stream stream, String name, boolean audioMute, boolean videoMute) {
        LogManager.d(TAG, "addViewPair: size=" + viewPairs.size() + ", stream=" + JsonUtils.toJson(stream));

        String tempName;
        RendererView.ViewType viewType;
        // A local view gets a fixed label and ignores name. A screen share gets name plus a
        // suffix. A normal forwarded stream and any other stream both become REMOTE with the plain
        // name.
        if (StreamUtil.isLocalStream(stream)) {
            viewType = RendererView.ViewType.LOCAL;
            tempName = "我";
        } else {
            if (StreamUtil.isNormalForwardStream(stream)) {
                tempName = name;
                viewType = RendererView.ViewType.REMOTE;
            } else if (StreamUtil.isScreenSharingStream(stream)) {
                tempName = name + "(共享)";
                viewType = RendererView.ViewType.SCREEN_CAST;
            } else {
                tempName = name;
                viewType = RendererView.ViewType.REMOTE;
            }
        }
        RendererView rendererView = new RendererView(mVideoLayout.getRemoteView().getContext(), viewType, rootEglBase);
        rendererView.setParticipantName(tempName);
        rendererView.setAudioStatus(audioMute);
        rendererView.setVideoStatus(videoMute);

        // The local view goes into the local slot, is recorded at once, and skips both the shrink
        // step and the grid logic.
        if (RendererView.ViewType.LOCAL == viewType) {
            rendererView.attachStream(stream);
            mVideoLayout.addLocalView(rendererView);
            viewPairs.put(stream, rendererView);
            return;
        }

        // 将本地流缩小
        if (mVideoLayout.isLocalViewFull()) {
            // Any remote or screen-share view shrinks a full-screen local view before being
            // placed.
            LogManager.d(TAG, "缩小本地画面");
            mVideoLayout.shrinkLocalView();
        }

        // A screen share always gets its own new grid, inserted at index 0. For example, [remote
        // grid] becomes [share grid, remote grid].
        if (RendererView.ViewType.SCREEN_CAST == viewType) {
            // 屏幕共享看做是单独的grid
            RendererGrid rendererGrid = createRendererGrid();
            rendererView.attachStream(stream);
            rendererGrid.addView(rendererView);
            mVideoLayout.getRemoteView().addRendererGrid(rendererGrid, 0);
        } else {

            // With no grids yet, the view starts a fresh grid.
            if (mVideoLayout.getRemoteView().getChildCount() == 0) {
                // 单独放到一个新的容器中
                RendererGrid rendererGrid = createRendererGrid();
                mVideoLayout.getRemoteView().addRendererGrid(rendererGrid);
                rendererView.attachStream(stream);
                rendererGrid.addView(rendererView, 0);
            } else if (mVideoLayout.getRemoteView().getChildCount() == 1
                    && RendererView.ViewType.REMOTE == viewType) {
                //如果只存在本地流（即视频上 只有本地画面），则增加新的RendererGrid
                //否则配置纵向两等份（columnCount==2) 并放到第一个位置
                if (mVideoLayout.getRemoteView().getRendererGridAt(0).getViewType() == RendererView.ViewType.LOCAL) {
                    // With one grid whose type is LOCAL, a new grid is appended. With any other
                    // type, grid 0 switches to two columns and the new view goes to its front.
                    RendererGrid rendererGrid = createRendererGrid();
                    mVideoLayout.getRemoteView().addRendererGrid(rendererGrid);
                    rendererView.attachStream(stream);
                    rendererGrid.addView(rendererView, 0);
                } else {
                    RendererGrid rendererGrid = mVideoLayout.getRemoteView().getRendererGridAt(0);
                    if (rendererGrid != null) {
                        rendererGrid.setColumnCount(2);
                        rendererView.attachStream(stream);
                        rendererGrid.addView(rendererView, 0);
                    }

                }
            } else if (mVideoLayout.getRemoteView().getChildCount() == 2
                    && RendererView.ViewType.REMOTE == viewType) {

                // With a share grid first, the view joins a REMOTE second grid, or gets a new grid
                // at index 1 if the second is LOCAL. Otherwise the view joins grid 0 only if that
                // grid is REMOTE.
                if (mVideoLayout.getRemoteView().getRendererGridAt(0).getViewType() == RendererView.ViewType.SCREEN_CAST) {
                    if (mVideoLayout.getRemoteView().getRendererGridAt(1).getViewType() == RendererView.ViewType.REMOTE) {
                        RendererGrid rendererGrid = mVideoLayout.getRemoteView().getRendererGridAt(1);
                        rendererGrid.setColumnCount(2);
                        rendererView.attachStream(stream);
                        rendererGrid.addView(rendererView, 0);
                    } else if (mVideoLayout.getRemoteView().getRendererGridAt(1).getViewType() == RendererView.ViewType.LOCAL) {
                        RendererGrid rendererGrid = createRendererGrid();
                        rendererView.attachStream(stream);
                        rendererGrid.addView(rendererView);
                        mVideoLayout.getRemoteView().addRendererGrid(rendererGrid, 1);
                    }
                } else {
                    if (mVideoLayout.getRemoteView().getRendererGridAt(0).getViewType() == RendererView.ViewType.REMOTE) {
                        RendererGrid rendererGrid = mVideoLayout.getRemoteView().getRendererGridAt(0);
                        rendererGrid.setColumnCount(2);
                        rendererView.attachStream(stream);
                        rendererGrid.addView(rendererView, 0);
                    }

                }

            } else if (mVideoLayout.getRemoteView().getChildCount() == 3 && RendererView.ViewType.REMOTE == viewType) {

                // 有屏幕共享，则放到第二个中
                RendererGrid rendererGrid = mVideoLayout.getRemoteView().getRendererGridAt(1);
                // With three grids, the view always joins the second grid, set to two columns.
                if (rendererGrid != null) {
                    rendererGrid.setColumnCount(2);
                    rendererView.attachStream(stream);
                    rendererGrid.addView(rendererView, 0);
                }
            }
        }


        // A view that found no grid, for example any remote view when four grids already exist,
        // has its renderer released and is never recorded, so later status calls for its stream do
        // nothing.
        if (rendererView.getParent() != null) {
            viewPairs.put(stream, rendererView);
        } else {
            rendererView.getRenderer().release();
        }

    }

    public void removeViewPair(Stream stream) {
        LogManager.d(TAG, "before remove mVideoLayout.getRemoteView() child count = "
                + mVideoLayout.getRemoteView().getRendererGrids().size());
        // Views are matched by uuid across all grids, not by object identity.
        RendererView view = viewPairs.get(stream);
        if (view != null) {
            for (int i = 0; i < mVideoLayout.getRemoteView().getChildCount(); i++) {
                RendererGrid rendererGrid = (RendererGrid) mVideoLayout.getRemoteView().getChildAt(i);
                for (int j = 0; j < rendererGrid.getChildCount(); j++) {
                    RendererView rendererView1 = (RendererView) rendererGrid.getChildAt(j);
                    if (TextUtils.equals(rendererView1.getUuid(), view.getUuid())) {
                        // For a non-share view: remove it, drop its grid if it is now empty,
                        // return a grid left with one view to one column, and enlarge the local
                        // view once no grids remain.
                        if (rendererView1.getViewType() != RendererView.ViewType.SCREEN_CAST) {
                            // 如果找到的视频是非共享流，则移除
                            LogManager.d(TAG, "找到非共享流，移除");
                            rendererGrid.removeViewAt(j);
                            viewPairs.remove(stream);
                            if (rendererGrid.getChildCount() == 0) {
                                // 这个grid 下面没有child ，所有会整个移除
                                mVideoLayout.getRemoteView().removeRendererGrid(i);
                            }
                            if (rendererGrid.getChildCount() == 1) {
                                rendererGrid.setColumnCount(1);
                            }

                            if (mVideoLayout.getRemoteView().getChildCount() == 0) {
                                // 将本地流放大
                                mVideoLayout.enlargeLocalView();
                            }
                            break;
                        }

                        // A share view's whole grid at index i is removed, together with any other
                        // views that joined it.
                        LogManager.d(TAG, "找到共享流，移除");
                        rendererGrid.removeViewAt(j);
                        viewPairs.remove(stream);
                        mVideoLayout.getRemoteView().removeRendererGrid(i);
                        if (mVideoLayout.getRemoteView().getChildCount() == 0) {
                            // 将本地流放大
                            mVideoLayout.enlargeLocalView();
                        }
                        break;
                    }

                }

            }
        } else {
            // Streams with no recorded view are only logged, so repeated removals do nothing.
            LogManager.w(TAG, "没找到stream，跳过");
        }

        LogManager.d(TAG, "after remove mVideoLayout.getRemoteView() child count = "
                + mVideoLayout.getRemoteView().getRendererGrids().size());
    }

    /**
     * mute true shows the badge as muted. Streams without a view are ignored, and the same applies
     * to setStreamVideoStatus.
     */
    public void setStreamAudioStatus(Stream stream, boolean mute) {
        RendererView rendererView = viewPairs.get(stream);
        if (rendererView != null) {
            rendererView.setAudioStatus(mute);
        }
    }

    public void setStreamVideoStatus(Stream stream, boolean mute) {
        RendererView rendererView = viewPairs.get(stream);
        if (rendererView != null) {
            rendererView.setVideoStatus(mute);
        }
    }


    public void setParticipantName(String participantId, String participantName) {
        // Only remote streams are matched. The break renames just the first matching view, even if
        // a participant has both a camera stream and a share.
        for (Stream stream : viewPairs.keySet()) {
            if (stream instanceof RemoteStream && TextUtils.equals(((RemoteStream) stream).origin(), participantId)) {
                RendererView rendererView = viewPairs.get(stream);
                if (rendererView != null) {
                    rendererView.setParticipantName(participantName);
                }
                break;
            }
        }
    }

    private boolean containsScreenCastView() {
        // Returns true as soon as any recorded view is a screen share, and false when the map is
        // empty.
        for (Stream stream : viewPairs.keySet()) {
            RendererView rendererView = viewPairs.get(stream);
            if (rendererView.getViewType() == RendererView.ViewType.SCREEN_CAST) {
                return true;
            }
        }
        return false;
    }

    private RendererGrid createRendererGrid() {
        // Grids use the remote view's context, the same one the renderer views are built with.
        return new RendererGrid(mVideoLayout.getRemoteView().getContext());
    }

    public VideoLayout getVideoLayout() {
        return mVideoLayout;
    }
}
