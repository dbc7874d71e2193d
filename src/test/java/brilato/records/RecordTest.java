/*
 * Checks how records read JSON back. A nested event with lists decodes to its own class by
 * event_name. Text that is not a complete JSON object throws. An object naming an unknown event
 * becomes a GenericRecord read by key.
 */
package brilato.records;

import brilato.event.Event;
import brilato.event.responses.ResponseSkillList;
import brilato.event.senses.SenseSkillListChanged;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RecordTest {

    @Test
    void eventWithNestedRecordsAndListsSurvivesJsonRoundTrip() throws Exception {
        ResponseSkillList.Skill skill = new ResponseSkillList.Skill();
        skill.id = "id-1";
        skill.name = "Greeter";
        skill.compiled = true;
        ResponseSkillList list = new ResponseSkillList.Builder().skills(List.of(skill)).buildEvent();
        // The skill list is nested in the sense's state field, so the round trip has to rebuild a
        // record inside a list inside a record.
        String json = new SenseSkillListChanged.Builder().state(list).buildEvent().toJSON().toString();

        // fromJSON picks the concrete class from event_name, which is why the cast holds.
        SenseSkillListChanged decoded = (SenseSkillListChanged) Record.fromJSON(json);

        ResponseSkillList.Skill decodedSkill = decoded.state.skills.get(0);
        assertEquals("Greeter", decodedSkill.name);
        assertEquals(true, decodedSkill.compiled);
        assertEquals(SenseSkillListChanged.class.getName(), decoded.event_name);
        assertEquals(Event.EventGroup.SENSES, decoded.getEventGroups().iterator().next());
    }

    @Test
    void textThatIsNoJsonObjectThrows() {
        assertThrows(GenericRecord.JsonToGenericRecordException.class, () -> Record.fromJSON("ping"));
        assertThrows(GenericRecord.JsonToGenericRecordException.class, () -> Record.fromJSON("[1, 2]"));
        // A truncated object fails the same way as text that is not an object at all.
        assertThrows(GenericRecord.JsonToGenericRecordException.class, () -> Record.fromJSON("{\"status\":"));
    }

    @Test
    void objectThatNamesNoEventBecomesGenericRecord() throws Exception {
        // Because no class named no.such.Event exists, the fields are kept generically.
        Record record = Record.fromJSON("{\"status\":\"error\",\"error\":\"disk full\",\"event_name\":\"no.such.Event\"}");

        assertInstanceOf(GenericRecord.class, record);
        assertEquals("disk full", record.getString("error"));
        // A key absent from the JSON reads as null rather than throwing.
        assertNull(record.getString("missing"));
    }
}
