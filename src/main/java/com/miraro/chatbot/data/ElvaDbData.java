/*
 * Gives callers read access to stored sections and FAQs through FaqDAO and SectionDAO. Every read
 * goes through before(), and the method returns null unless the service controller's hasSaveFaq is
 * set and both data sources were constructed. A failed construction is retried on the next call.
 * setIsHelpFull and saveAllData call the data sources directly, without that check.
 */
package com.miraro.chatbot.data;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.db.FaqDAO;
import com.miraro.chatbot.db.FaqsDataSource;
import com.miraro.chatbot.db.SectionDAO;
import com.miraro.chatbot.db.SectionsDataSource;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.db.model.Section;

import java.util.List;

import org.json.JSONArray;

public class ElvaDbData
{

    private FaqDAO faqDAO;
    private SectionDAO sectionDAO;

    /**
     * Whether both data sources were constructed; set by the constructor and updated by before()
     * on a retry.
     */
    private boolean init = false;

    public ElvaDbData()
    {
        init = init();
    }

    /**
     * 验证数据库初始化
     * 
     * @return
     */
    private boolean init()
    {
        try
        {
            faqDAO = new FaqsDataSource();
            sectionDAO = new SectionsDataSource();
            return true;
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * 
     * 操作数据库前，验证数据是否存在并未就绪，返回false则为不通过
     * 
     * @return
     */
    private boolean before()
    {
        // hasSaveFaq is checked first, so while it is false no construction is retried and every
        // read returns null.
        if(ElvaServiceController.getInstance().hasSaveFaq)
        {
            if(!init)
            {
                init = this.init();
            }
            if(init)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取所有功能区数据
     * 
     * @return
     */
    public List<Section> getAllSection()
    {
        if(!before())
        {
            return null;
        }
        return sectionDAO.getAllSections();
    }

    public Section getSection(String sectionsId)
    {
        if(!before())
        {
            return null;
        }
        return sectionDAO.getSection(sectionsId);
    }

    /**
     * 根据功能区ID，获取该ID对应的问题列表
     * 
     * @param sectionsId
     * @return
     */
    public List<Faq> getFaqListBySectionId(String sectionsId)
    {
        if(!before())
        {
            return null;
        }
        return faqDAO.getFaqsForSection(sectionsId);
    }

    /**
     * 获取所有问题列表数据
     * 
     * @return
     */
    public List<Faq> getAllFaq()
    {
        if(!before())
        {
            return null;
        }
        return faqDAO.getAllFaq();
    }

    /**
     * 根据问题ID，获取对应问题实体
     * 
     * @param id
     * @return
     */
    public Faq getFaq(String id)
    {
        if(!before())
        {
            return null;
        }
        return faqDAO.getFaq(id);
    }

    /**
     * 根据发布者ID，获取相对应的实体
     * 
     * @param publishId
     * @return
     */
    public Faq getFaqByPublishId(String publishId)
    {
        if(!before())
        {
            return null;
        }
        return faqDAO.getFaqByPublishId(publishId);
    }

    /**
     * Writes the helpful flag for one FAQ id; the DAO takes the flag first, then the id.
     */
    public void setIsHelpFull(String faqId, boolean isHelpFull)
    {
        faqDAO.updateIsHelpFull(isHelpFull, faqId);
    }

    public void saveAllData(JSONArray jsonArray)
    {
        // Clearing before storing makes the array replace the existing sections rather than add to
        // them.
        sectionDAO.clearSectionsData();
        sectionDAO.storeSections(jsonArray);
    }

}
