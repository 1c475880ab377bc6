/*
 * Turns a permission dimension's include and exclude tree values into the final list of granted
 * nodes, each entry either a single node or a node with its whole subtree. Both public methods
 * convert the raw values to OrgSubInfo entries and normalise the two lists with tidySubInfos. They
 * then cut out one exclude at a time with trimSingleExOnTree and re-tidy after each cut, until no
 * exclude still falls under an include. Throughout, one long structure number being a prefix of
 * another is taken to mean ancestry.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.OrgSubInfo;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.OrgInfo;
import kd.hr.hrcs.common.model.perm.TreeNodeInfo;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 包含/排除树维度权限处理逻辑helper
 *
 */
@ExcludeFromJacocoGeneratedReport
public class PermExTreeServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(PermExTreeServiceHelper.class);

    /**
     * For a structure whose root is found through structRootMap. After trimming, every result
     * entry is stamped with structId and a short struct number.
     */
    public static List<OrgSubInfo> trimExAdminOrg(List<DimValue> inDimVals, List<DimValue> exDimVals, Map<Long, TreeNodeInfo> structNodeInfos, Long structId, Map<Long, Long> structRootMap) {
        LOGGER.info("HRDataPermService trimExAdminOrg entry,inDimVals:{},exDimVals:{},structId:{},structRootMap:{}",
                LoggerStrUtil.collectionToStr(inDimVals), LoggerStrUtil.collectionToStr(exDimVals), structId, structRootMap);

        // Both lists empty means nothing is granted; one empty list alone still goes through the
        // full path below.
        if (CollectionUtils.isEmpty(inDimVals) && CollectionUtils.isEmpty(exDimVals)) {
            return Lists.newArrayList();
        }


        inDimVals = CollectionUtils.isEmpty(inDimVals) ? Lists.newArrayList() : inDimVals;
        exDimVals = CollectionUtils.isEmpty(exDimVals) ? Lists.newArrayList() : exDimVals;

        // If the root id is missing or has no node, the root list stays empty, so an "all" include
        // grants nothing here.
        Long rootOrgId = structRootMap.get(structId);
        TreeNodeInfo rootNode = structNodeInfos.get(rootOrgId);
        List<OrgSubInfo> rootOrgInfos = Lists.newArrayListWithExpectedSize(16);
        if (!Objects.isNull(rootNode)) {
            rootOrgInfos.add(new OrgSubInfo(rootOrgId, true, rootNode.getLongStructNumber(), rootNode.getLongStructNumber()));
        }
        List<OrgSubInfo> inSubInfos = inDimValue2OrgSubInfos(inDimVals, structNodeInfos, rootOrgInfos);
        List<OrgSubInfo> exSubInfos = exDimValue2OrgSubInfos(exDimVals, structNodeInfos);

        // 整理包含排除信息
        List<OrgSubInfo>[] tidyLists = tidySubInfos(inSubInfos, exSubInfos, structNodeInfos);
        inSubInfos = tidyLists[0];
        exSubInfos = tidyLists[1];

        // 包含排除合并整理完后，没有排除继续后续业务处理
        if (CollectionUtils.isEmpty(exSubInfos)) {
            resetStructNumberAndStructId(inSubInfos, structId);
            return inSubInfos;
        }

        // Each pass removes one exclude and re-tidies. Re-tidying can drop further excludes that
        // no longer sit under any include, so the loop always ends.
        while (CollectionUtils.isNotEmpty(exSubInfos)) {
            OrgSubInfo exSubInfo = exSubInfos.get(0);
            // Splits the include that covers this exclude into the pieces around it; inSubInfos is
            // changed in place.
            trimSingleExOnTree(inSubInfos, exSubInfo, structNodeInfos);
            exSubInfos.remove(exSubInfo);
            tidyLists = tidySubInfos(inSubInfos, exSubInfos, structNodeInfos);
            inSubInfos = tidyLists[0];
            exSubInfos = tidyLists[1];
        }
        resetStructNumberAndStructId(inSubInfos, structId);
        LOGGER.info("HRDataPermService trimExAdminOrg result ,inSubInfos:{}", LoggerStrUtil.collectionToStr(inSubInfos));
        return inSubInfos;
    }

    /**
     * Same flow as trimExAdminOrg, but an "all" include becomes every parentless node in the map.
     * Struct numbers and project ids are not reset.
     */
    public static List<OrgSubInfo> trimExTreeBd(List<DimValue> inDimVals, List<DimValue> exDimVals, Map<Long, TreeNodeInfo> treeNodeInfos) {
        LOGGER.info("HRDataPermService trimExTreeBd entry,inDimVals:{},exDimVals:{}",
                LoggerStrUtil.collectionToStr(inDimVals), LoggerStrUtil.collectionToStr(exDimVals));

        if (CollectionUtils.isEmpty(inDimVals) && CollectionUtils.isEmpty(exDimVals)) {
            return Lists.newArrayList();
        }


        inDimVals = CollectionUtils.isEmpty(inDimVals) ? Lists.newArrayList() : inDimVals;
        exDimVals = CollectionUtils.isEmpty(exDimVals) ? Lists.newArrayList() : exDimVals;

        List<OrgSubInfo> rootOrgInfos = getRootNodesFromTree(treeNodeInfos);
        List<OrgSubInfo> inSubInfos = inDimValue2OrgSubInfos(inDimVals, treeNodeInfos, rootOrgInfos);
        List<OrgSubInfo> exSubInfos = exDimValue2OrgSubInfos(exDimVals, treeNodeInfos);

        // 整理包含排除信息
        List<OrgSubInfo>[] tidyLists = tidySubInfos(inSubInfos, exSubInfos, treeNodeInfos);
        inSubInfos = tidyLists[0];
        exSubInfos = tidyLists[1];

        // 包含排除合并整理完后，没有排除继续后续业务处理
        if (CollectionUtils.isEmpty(exSubInfos)) {
            return inSubInfos;
        }

        while (CollectionUtils.isNotEmpty(exSubInfos)) {
            OrgSubInfo exSubInfo = exSubInfos.get(0);
            trimSingleExOnTree(inSubInfos, exSubInfo, treeNodeInfos);
            exSubInfos.remove(exSubInfo);
            tidyLists = tidySubInfos(inSubInfos, exSubInfos, treeNodeInfos);
            inSubInfos = tidyLists[0];
            exSubInfos = tidyLists[1];
        }
        LOGGER.info("HRDataPermService trimExAdminOrg result ,inSubInfos:{}", LoggerStrUtil.collectionToStr(inSubInfos));
        return inSubInfos;
    }

    /**
     * Requires every entry to have a non-null long number.
     */
    private static void resetStructNumberAndStructId(List<OrgSubInfo> inSubInfos, Long structId) {
        int structNumberSize = 12;
        for (OrgSubInfo orgSubInfo : inSubInfos) {
            orgSubInfo.setStructProjectId(structId);
            String structLongNumber = orgSubInfo.getLongStructNumber();
            if (structLongNumber.length() < structNumberSize) {
                continue;
            }
            // Keeps the last 12 characters. A 24-character long number yields its final 12;
            // shorter values such as "UNKNOWN" keep their existing struct number.
            String structNumber = structLongNumber.substring(structLongNumber.length() - structNumberSize);
            orgSubInfo.setStructNumber(structNumber);
        }
    }


    private static List<OrgSubInfo> getRootNodesFromTree(Map<Long, TreeNodeInfo> treeNodeInfos) {
        List<OrgSubInfo> rootOrgInfos = Lists.newArrayListWithExpectedSize(16);
        for (Map.Entry<Long, TreeNodeInfo> nodeInfoEntry : treeNodeInfos.entrySet()) {
            TreeNodeInfo node = nodeInfoEntry.getValue();
            // A null or 0 parent id marks a root; each root is granted with its whole subtree.
            if (!Objects.isNull(node.getParentId()) && !Objects.equals(node.getParentId(), 0L)) {
                continue;
            }
            OrgSubInfo rootOrgSubInfo = new OrgSubInfo(node.getId(), true);
            rootOrgSubInfo.setLongStructNumber(node.getLongStructNumber());
            rootOrgInfos.add(rootOrgSubInfo);
        }
        return rootOrgInfos;
    }

    /***** trim single exclude orginfo *********/

    private static void trimSingleExOnTree(List<OrgSubInfo> inSubInfos, OrgSubInfo exSubInfo, Map<Long, TreeNodeInfo> treeNodeInfos) {
        // Uses the first covering include only; an exclude with no covering include leaves the
        // list unchanged.
        OrgSubInfo inPatOrgInfo = findInPatOrgInfo(inSubInfos, exSubInfo);
        if (Objects.isNull(inPatOrgInfo)) {
            return;
        }
        List<Long> patOrgIds = null;
        try {
            patOrgIds = findCentrePatOrgIds(inPatOrgInfo, exSubInfo, treeNodeInfos);
        } catch (Exception ex) {
            // 排除无法落到树上时不能静默放弃排除，否则被排除的组织仍有权限
            LOGGER.error("trimSingleExOnTree error.", ex);
            throw ex;
        }
        List<OrgSubInfo> toAddOrgSubInfos = Lists.newArrayListWithExpectedSize(16);
        // Example: include A with subtree, A has children B and D, B has children C and E, exclude
        // C with subtree. The path is [B, A], so the result is B alone, E, A alone, and D with its
        // subtree.
        for (Long patOrgId : patOrgIds) {
            TreeNodeInfo patOrgNode = treeNodeInfos.get(patOrgId);
            OrgSubInfo patOrgInfo = treeNodeInfo2OrgSubInfo(patOrgNode, false);
            toAddOrgSubInfos.add(patOrgInfo);
            List<TreeNodeInfo> children = patOrgNode.getChildren();
            for (TreeNodeInfo nodeInfo : children) {
                // The excluded node and nodes on the path are skipped. Path nodes are added on
                // their own entries, and the excluded branch must not come back.
                if (Objects.equals(exSubInfo.getOrgId(), nodeInfo.getId()) || patOrgIds.contains(nodeInfo.getId())) {
                    continue;
                }

                // A leaf is granted as a single node; a node with children keeps its subtree.
                boolean isContainSub = true;
                if (CollectionUtils.isEmpty(nodeInfo.getChildren())) {
                    isContainSub = false;
                }
                OrgSubInfo brotherOrgInfo = treeNodeInfo2OrgSubInfo(nodeInfo, isContainSub);
                toAddOrgSubInfos.add(brotherOrgInfo);
            }
        }
        // When only the excluded node itself is removed, its direct children are granted again,
        // with subtree only if they have children.
        if (!exSubInfo.isContainsSub()) {
            TreeNodeInfo exOrgNode = treeNodeInfos.get(exSubInfo.getOrgId());
            for (TreeNodeInfo nodeInfo : exOrgNode.getChildren()) {
                boolean isContainSub = true;
                if (CollectionUtils.isEmpty(nodeInfo.getChildren())) {
                    isContainSub = false;
                }
                OrgSubInfo brotherOrgInfo = treeNodeInfo2OrgSubInfo(nodeInfo, isContainSub);
                toAddOrgSubInfos.add(brotherOrgInfo);
            }
        }

        // The covering include is replaced by its pieces; this happens only after all pieces are
        // built.
        inSubInfos.remove(inPatOrgInfo);
        inSubInfos.addAll(toAddOrgSubInfos);
    }


    private static List<OrgSubInfo>[] tidySubInfos(List<OrgSubInfo> inSubInfos, List<OrgSubInfo> exSubInfos, Map<Long, TreeNodeInfo> nodeInfos) {

        // Removes redundant entries within each list before comparing the two lists.
        inSubInfos = PermTreeDimServiceHelper.trimRepeatedSubOrgSingleStruct(inSubInfos);
        exSubInfos = PermTreeDimServiceHelper.trimRepeatedSubOrgSingleStruct(exSubInfos);

        // The copy is needed because inSubInfos is changed on the next line. An entry present in
        // both lists is then dropped from both.
        List<OrgSubInfo> oriInSubInfos = Lists.newArrayList(inSubInfos);
        inSubInfos.removeAll(exSubInfos);
        exSubInfos.removeAll(oriInSubInfos);

        // 去除 没有任何权限的组织，也就是存在上级已经被排除的组织
        final List<OrgSubInfo> finalExSubInfos = exSubInfos;
        // An include under an exclude-with-subtree grants nothing, so it is dropped. This
        // test also matches an entry with the same long number.
        inSubInfos = inSubInfos.stream().filter(info -> !isExistParent(info, finalExSubInfos)).collect(Collectors.toList());
        final List<OrgSubInfo> finalInSubInfos = inSubInfos;
        // Only excludes under some include-with-subtree can still remove anything; the rest are
        // discarded.
        exSubInfos = exSubInfos.stream().filter(info -> isExistParent(info, finalInSubInfos)).collect(Collectors.toList());
        //返回两个list，第一个为包含的权限集合，第二个为排除的权限集合
        return new List[]{inSubInfos, exSubInfos};
    }


    private static OrgSubInfo findInPatOrgInfo(List<OrgSubInfo> inSubInfos, OrgSubInfo exSubInfo) {
        for (OrgSubInfo orgSubInfo : inSubInfos) {
            String structLongNumber = orgSubInfo.getLongStructNumber();
            // A node-only include cannot cover a descendant, so containsSub is also required.
            if (OrgInfo.isUnder(exSubInfo.getLongStructNumber(), structLongNumber) && orgSubInfo.isContainsSub()) {
                return orgSubInfo;
            }
        }
        return null;
    }

    private static List<Long> findCentrePatOrgIds(OrgSubInfo inPatOrgInfo, OrgSubInfo exSubInfo, Map<Long, TreeNodeInfo> structNodeInfos) {
        List<Long> centreOrgIds = Lists.newArrayListWithExpectedSize(16);
        // Excluding the include node itself leaves no path; only the exclude's children may be
        // re-added.
        if (Objects.equals(inPatOrgInfo.getOrgId(), exSubInfo.getOrgId())) {
            return centreOrgIds;
        }

        TreeNodeInfo currentNodeInfo = structNodeInfos.get(exSubInfo.getOrgId());
        Long parentId = currentNodeInfo.getParentId();
        // The path starts at the exclude's parent and ends with the covering include's id, both
        // included.
        centreOrgIds.add(parentId);
        // Ends only when the include's id is reached. A parent missing from the map ends the walk
        // with an exception, which trimSingleExOnTree logs and passes on.
        while (!Objects.equals(parentId, inPatOrgInfo.getOrgId())) {
            TreeNodeInfo nodeInfo = structNodeInfos.get(parentId);
            if (Objects.isNull(nodeInfo)) {
                LOGGER.info("HRDataPermService findCentrePatOrgIds parentid_not_exist." +
                                "inPatOrgInfo:{},exSubInfo:{},parentId:{}", inPatOrgInfo,
                        exSubInfo, parentId);
                throw new KDBizException("findCentrePatOrgIds parentId is null");
            }
            parentId = nodeInfo.getParentId();
            centreOrgIds.add(parentId);
        }
        LOGGER.info("HRDataPermService findCentrePatOrgIds result" +
                        " inPatOrgInfo:{},exSubInfo:{},centreOrgIds:{}",
                inPatOrgInfo, exSubInfo, centreOrgIds);
        return centreOrgIds;
    }

    private static OrgSubInfo treeNodeInfo2OrgSubInfo(TreeNodeInfo nodeInfo, Boolean isContainSub) {
        OrgSubInfo orgSubInfo = new OrgSubInfo(nodeInfo.getId(), isContainSub);
        String structLongNumber = nodeInfo.getLongStructNumber();
        orgSubInfo.setLongStructNumber(structLongNumber);
        return orgSubInfo;
    }

    private static List<OrgSubInfo> inDimValue2OrgSubInfos(List<DimValue> dimValues, Map<Long, TreeNodeInfo> nodeInfos, List<OrgSubInfo> rootOrgInfos) {
        // No values, or a value that means the whole tree, turns into the given root entries.
        if (CollectionUtils.isEmpty(dimValues) || PermTreeDimServiceHelper.hasAllOrNotNullDimValule(dimValues)) {
            return rootOrgInfos;
        }
        List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(dimValues.size());
        for (DimValue dimValue : dimValues) {
            // Dimension values must hold numeric ids; parseLong throws on anything else.
            Long orgId = Long.parseLong(dimValue.getDimVal());
            OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());
            orgSubInfo.setStructProjectId(dimValue.getStructProjectId());
            TreeNodeInfo nodeInfo = nodeInfos.get(orgId);
            if (!Objects.isNull(nodeInfo)) {
                String structLongNumber = nodeInfo.getLongStructNumber();
                orgSubInfo.setLongStructNumber(structLongNumber);
            } else {
                // Ids not in the node map get the marker long number "UNKNOWN", so prefix checks
                // against real entries never treat them as covering.
                orgSubInfo.setLongStructNumber("UNKNOWN");
            }
            result.add(orgSubInfo);
        }
        return result;
    }

    private static List<OrgSubInfo> exDimValue2OrgSubInfos(List<DimValue> dimValues, Map<Long, TreeNodeInfo> nodeInfos) {
        List<OrgSubInfo> result = Lists.newArrayListWithExpectedSize(dimValues.size());
        for (DimValue dimValue : dimValues) {
            Long orgId = Long.parseLong(dimValue.getDimVal());
            OrgSubInfo orgSubInfo = new OrgSubInfo(orgId, dimValue.isContainsSub());
            TreeNodeInfo nodeInfo = nodeInfos.get(orgId);
            // Expects every excluded id to be present in the node map.
            String structLongNumber = nodeInfo.getLongStructNumber();
            orgSubInfo.setLongStructNumber(structLongNumber);
            orgSubInfo.setStructProjectId(dimValue.getStructProjectId());
            result.add(orgSubInfo);
        }
        return result;
    }

    private static boolean isExistParent(OrgSubInfo exSubInfo, List<OrgSubInfo> inSubInfos) {
        String exLongNubmer = exSubInfo.getLongStructNumber();
        for (OrgSubInfo inSubInfo : inSubInfos) {
            // True when some entry with subtree has this long number, or one that this one starts
            // with followed by "!".
            if (OrgInfo.isUnder(exLongNubmer, inSubInfo.getLongStructNumber()) && inSubInfo.isContainsSub()) {
                return true;
            }
        }
        return false;
    }

}
