/*
 * Holds one role report: the role's identity, server and stats as strings, the event being
 * reported, which starts as online, and a gender that stays null unless it is set.
 */
package com.valbebex.core.hema.protect;

/**
 * 角色上报数据模型
 */
public class SdkHemaSecureBridge_RoleData {

    /** 上报类型：创角 / 上线 / 升级 */
    public enum Event { create, online, levelUp }

    public enum Gender { male, female, unknown }

    public String roleId;
    public String roleName;
    public String serverId;
    public String serverName;
    public String roleLevel;
    public String roleVip;
    public String fightingCapacity;
    public String profession;
    /** 未指定类型时按上线上报 */
    public Event uploadType = Event.online;
    public Gender gender;
}
