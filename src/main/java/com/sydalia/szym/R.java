package com.sydalia.szym;

/**
 * 资源 ID 常量
 * 系统基于 reactNative跨平台开发进行构建
 */
public final class R {
  private R() {}

  public static final class drawable {
    /**
     * 列表下拉箭头
     */
    public static int node_modules_bang88_reactnativeultimatelistview_src_downarrow = 2131165412;
    /**
     * 后退icon
     */
    public static int node_modules_reactnavigation_elements_src_assets_backicon = 2131165413;
    /**
     * 后退icon mask
     */
    public static int node_modules_reactnavigation_elements_src_assets_backiconmask = 2131165414;
    
    public static int rn_edit_text_material = 2131165429;
    public static int src_images_add = 2131165431;
    public static int src_images_addicon = 2131165432;
    
    /**
     * 地址
     */
    public static int src_images_address = 2131165433;
    /**
     * 底部背景
     */
    public static int src_images_bottombg = 2131165434;
    /**
     * 选中
     */
    public static int src_images_check = 2131165435;
    public static int src_images_colse = 2131165436;
    /**
     * 待点评
     */
    public static int src_images_dai_dian_pin = 2131165437;
    /**
     * 待付款
     */
    public static int src_images_dai_fu_kuan = 2131165438;
    /**
     * 待使用
     */
    public static int src_images_dai_shi_yong = 2131165439;
    /**
     * 待收货
     */
    public static int src_images_dai_shou_huo = 2131165440;
    /**
     * 默认头像
     */
    public static int src_images_defaulthead = 2131165441;
    public static int src_images_dianzan = 2131165442;
    public static int src_images_dn = 2131165443;
    public static int src_images_faxian = 2131165444;
    public static int src_images_faxian1 = 2131165445;
    /**
     * 默认图
     */
    public static int src_images_figure_default = 2131165446;
    public static int src_images_figure_figure14 = 2131165447;
    public static int src_images_goback = 2131165448;
    public static int src_images_icon = 2131165449;
    /**
     * 身份证背景
     */
    public static int src_images_idcardbg = 2131165450;
    public static int src_images_idcardbk1 = 2131165451;
    public static int src_images_index = 2131165452;
    public static int src_images_index1 = 2131165453;
    public static int src_images_juan = 2131165454;
    public static int src_images_kefu = 2131165455;
    /**
     * 钥匙图标
     */
    public static int src_images_key = 2131165456;
    public static int src_images_metting = 2131165457;
    public static int src_images_more = 2131165458;
    public static int src_images_my = 2131165459;
    public static int src_images_my1 = 2131165460;
    public static int src_images_news = 2131165461;
    public static int src_images_nocheck = 2131165462;
    public static int src_images_right = 2131165463;
    public static int src_images_right1 = 2131165464;
    /**
     * 房间 图标
     */
    public static int src_images_room = 2131165465;
    public static int src_images_shezhi = 2131165466;
    public static int src_images_tag = 2131165467;
    /**
     * 贴吧
     */
    public static int src_images_tieba = 2131165468;
    public static int src_images_tieba1 = 2131165469;
    public static int src_images_uncheck = 2131165470;
    public static int src_images_unlock = 2131165471;
    public static int src_images_vip = 2131165472;
    /**
     * 会员背景
     */
    public static int src_images_vipbg = 2131165473;
    public static int src_images_wo_de_ding_dan = 2131165474;
    public static int src_images_xiaoxi = 2131165475;
    public static int src_images_yizan = 2131165476;
    public static int src_images_youjiantou = 2131165477;
    private drawable(){}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131296322;
    public static int react_native_inspector_proxy_port = 2131296323;
    private integer() {}
  }

  /**
     * 启动图标
     */
  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
    private mipmap() {}
  }

  /**
     * 默认字符常量
     */
  public static final class string {
    public static int app_name = 2131755043;
    private string() {}
  }

  /**
     * 主题 样式
     */
  public static final class style {
    public static int AppTheme = 2131820555;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 2131951618;
    private xml() {}
  }
}
